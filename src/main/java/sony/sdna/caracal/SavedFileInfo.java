package sony.sdna.caracal;

/**
 * 保存後のデータ情報を保持するために利用するクラス
 * <p>
 * 保存先パス、参照元動画パス、フレームナンバーを持つ。
 */
public class SavedFileInfo {

	/** 静止画保存先のパス */
	public String savedFilePath = null;
	/** 参照元動画パス */
	public String originalVideoPath = null;
	/** フレームナンバー */
	public long originalFrameNumber = 0;
	
}
