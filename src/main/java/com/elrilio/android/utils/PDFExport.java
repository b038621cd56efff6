package com.elrilio.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.elrilio.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class PDFExport {

	/**
	 * Saves PDF file in downloads directory and notifies user of download.
	 * @param context
	 * @param pdf String base64 encoded file
	 * @throws IOException
	 */
	public static void convertBase64StringToPdfAndStoreIt(Context context, final String pdf)
			throws IOException {

		// Date text follows the device locale, so the file name varies with language.
		// Slashes, as some locales put between the date's parts, would be read as folders.
		final String date = DateFormat.getDateTimeInstance().format(new Date()).replace('/', '-');
		final String name = context.getString(R.string.app_name) + "_recovery_kit_" + date+".pdf";
		// The PDF file itself, inside the public Downloads folder.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+name);

		// Malformed input throws here, before any file is written.
		byte[] decodedByte = Base64.decode(pdf, Base64.DEFAULT);

		// false means a file with the same name is overwritten.
		FileOutputStream outStream = new FileOutputStream(file, false);
		try {
			outStream.write(decodedByte);
			outStream.flush();
		} finally {
			outStream.close();
		}

		if(file.exists()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The authority must equal the app's FileProvider authority, packageName +
			// ".provider". getUriForFile throws if that provider's paths don't cover this file.
			intent.setDataAndType(FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName()+ ".provider",
					file),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
			// Lets the viewer app read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// With request code 1 and FLAG_CANCEL_CURRENT, each export replaces the previous
			// pending intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,1, intent,PendingIntent.FLAG_CANCEL_CURRENT);

			Notification notification;
			String channelId ="PDF_DOWNLOAD_CHANNEL";
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Android 8+ needs a channel. Creating an existing channel id again does not add a
			// second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(channelId, "PDF Download",
						NotificationManager.IMPORTANCE_HIGH);
				notification = new Notification.Builder(context, channelId)
						.setContentText(name)
						.setContentIntent(pendingIntent)
						.setChannelId(channelId)
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build();
				if (null != manager) {
					manager.createNotificationChannel(mChannel);
					// Notification id 1 is used in both branches, so a new export replaces the
					// earlier notification.
					manager.notify(1,notification);
				}
			}
			else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
						.setDefaults(Notification.DEFAULT_ALL)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setContentIntent(pendingIntent)
						.setContentText(name);
				if (null != manager) {
					manager.notify(1, builder.build());
					// On older versions the notification is removed after 1000 ms. new Handler()
					// uses the calling thread's Looper, so this must run on a thread that has one.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							manager.cancel(1);
						}
					}, 1000);
				}
			}

			// Shown only when the file exists after writing.
			Toast.makeText(context,"File downloaded",Toast.LENGTH_SHORT).show();
		}
	}
}
