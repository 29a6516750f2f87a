/*
 * Keeps the preview position in statics, so it outlives each manager instance.
 */
package sony.sdna.caracal.PicturePreview;

class KeepValue {
    static long nowFrame = Long.MIN_VALUE;
    static int index = Integer.MIN_VALUE;
}
