/*
 * Contract for stepping a preview back and forth and reading its current source.
 */
package sony.sdna.caracal.PicturePreview;

interface PictureGetInterface {
    boolean getNextFrame();

    boolean getPrevFrame();

    long erasePictureGetManager();

    boolean isFirstPos();

    boolean isLastPos();

    String getCurrentFilePath();

    long getOriginalFrameNum();

    String getOriginalVideoPath();
}
