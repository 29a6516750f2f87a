package sony.sdna.caracal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.symerel.framegrabber.R;

/**
 * エラー表示用のアラートダイアログ
 * タイトルはアプリ名、メッセージとOKボタンを表示する。
 */
public class CaracalAlertDialog {

	public static void show(Context context, String message){
		show(context, message, null);
	}

	/**
	 * errorCode is an error code, not a resource id. No code has a text of its own, so every
	 * code shows alert_other.
	 */
	public static void show(Context context, int errorCode){
		show(context, context.getString(R.string.alert_other), null);
	}

	public static void show(Context context, String message, DialogInterface.OnDismissListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.dialog_btn_ok), null);
		AlertDialog dialog = builder.create();
		if(listener != null) dialog.setOnDismissListener(listener);
		dialog.show();
	}
}
