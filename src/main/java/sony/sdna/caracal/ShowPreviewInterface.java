package sony.sdna.caracal;

/**
 * プレビュー表示用イベント
 * <p>
 * プレビュー表示用イベント
 * プレビューに関するイベント
 */

public interface ShowPreviewInterface {

	/**
	 * プレビュー表示
	 * @param target ターゲットのIndex値
	 */
	public void showPreviewActivity(int target);

}
