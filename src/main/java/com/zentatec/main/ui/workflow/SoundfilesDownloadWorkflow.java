/*
 * Runs the sound file download as a workflow activity and records its progress in UserPreferences
 * so that a later run can resume or skip it. onCreate either passes straight to the next workflow
 * or resets the download state and asks the user. Confirming calls initializeDownload, which sends
 * a sound stream request with this activity as listener. serverRequestFinished routes the matching
 * response to handleRSSRFinished, which passes the payload through writeSoundStreamMedia and
 * readSoundFiles. Progress reaches the progress dialog through the handler. The only request still
 * expected is held in requestSoundStreamRequest, which is read and written under
 * serverRequestsLock because the server callback and the UI touch it.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;
import com.zentatec.main.device.recordstore.RecordStoreException;
import com.zentatec.main.device.recordstore.RecordStoreFullException;
import com.zentatec.main.util.SoundInstaller;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class SoundfilesDownloadWorkflow extends ActivityWorkflow implements
		ServerRequestListener {

	private SoundInstaller soundInstaller;

	private static final int dialog_access_denied = 1;

	private static final int dialog_error_writing_soundfile = 2;

	private static final int dialog_Show_Resourcefiles_Not_Downloaded = 3;

	private static final int dialog_Show_Resourcefiles_Progress = 4;

	private static final int dialog_Show_Wrong_Soundfiles_Version = 5;

	/**
	 * Limit on consecutive retries of a connection error made while the stored download count has
	 * not moved; each retry waits 5 s first.
	 */
	private static final int MAX_SOUNDFILE_DOWNLOAD_RETRIES = 12;

	private static final int dialog_Show_Connection_Progress = 6;

	private static final int dialog_Show_DownloadSounds_Confiramtion = 7;

	/**
	 * Guards requestSoundStreamRequest, which is written from UI callbacks, server callbacks and
	 * onDestroy.
	 */
	final private Object serverRequestsLock = new Object();

	/**
	 * The request whose response is still wanted; null once it is finished, failed or cancelled,
	 * so later responses only get logged.
	 */
	private ServerRequest requestSoundStreamRequest;

	/**
	 * Progress dialog created in onCreate and reused by onCreateDialog and the handler, so the
	 * maximum set in readSoundFiles and the progress updates reach the dialog being shown.
	 */
	private ProgressDialog dialog;

	private String currentLocale;

	private boolean firstFile;

	/**
	 * Value of the numberOfDownloadedSoundFiles preference when the last request was sent, used on
	 * connection errors to tell whether any progress was made.
	 */
	private int lastSoundfile;

	private int retriesSingleFile;

	/**
	 * Set in onCreate when the current language differs from the one stored under the "english"
	 * preference by the last onDestroy.
	 */
	public static boolean localeChanged = false;

	/**
	 * Number of sounds counted so far; drives the progress bar, completion and the resume count
	 * saved in onDestroy.
	 */
	int downloadedSoundFiles = 0;

	int overallNoSoundFiles = 0;

	/**
	 * Created as a field with the no-argument Handler constructor, so it binds to the looper of
	 * the thread that builds the activity; readSoundFiles posts counts here instead of touching
	 * the dialog directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int percentage = b.getInt("percentage");
			dialog.setProgress(percentage);
			// The "percentage" value is really the count of sounds, so the dialog closes once the
			// count reaches the total read from the stream header, e.g. 40 of 40.
			if (percentage >= overallNoSoundFiles) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * set the result for the next Workflow in the chain and finish
	 */
	private void doFollowingWorkflow() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * handle response after ServerRequestSR finished
	 * 
	 * @param serverResponse
	 *            server response
	 */
	private void handleRSSRFinished(final ServerResponse serverResponse) {

		// Two layers of outcome: an HTTP-level error code, and a server result code that is
		// meaningful only when the HTTP error is none.
		int httpError = serverResponse.getHttpError();

		UserPreferences up = UserPreferences.getInstance();
		if (HTTPRequest.HTTP_ERROR_NONE == httpError) {
			// got server response
			int resultCode = serverResponse.getResultCode();

			switch (resultCode) {

			case ChromiumServer.RESULT_CODE_OK:
				// The progress dialog is requested on the UI thread, but the stream is parsed on
				// this calling thread, so the dialog may appear after parsing has begun.
				runOnUiThread(new Runnable() {

					public void run() {
						showDialog(dialog_Show_Resourcefiles_Progress);
					}
				});
				// write the downloaded sounds
				writeSoundStreamMedia(serverResponse.getRawData());
				break;

			case ChromiumServer.RESULT_CODE_NO_SUCH_SOUNDFILE_INDEX:
				ChromiumServer.getInstance().cancelRequests();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				SysLogFile.getInstance()
						.saveLogs("Resourcefiles Not Downloaded ");
				showDialog(dialog_Show_Resourcefiles_Not_Downloaded);
				break;

			// Wrong Version Number
			case ChromiumServer.RESULT_CODE_VERSION_NOT_UP_TO_DATE:
				// The stored version is stale, so progress is reset to zero, the version to -1 and
				// overwriting is enabled; the next attempt then downloads everything again.
				up.setPreference("numberOfDownloadedSoundFiles",
						0);
				up.setPreference("soundStreamVersionNumber",
						-1);
				up.setPreference("overwriteSoundFiles", true);
				up.savePreferences();
				ChromiumServer.getInstance().cancelRequests();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				SysLogFile.getInstance().saveLogs("Wrong Sound file Version ");
				showDialog(dialog_Show_Wrong_Soundfiles_Version);
				break;

			// unrecognized result code from server
			default:
				SysLogFile.getInstance()
						.saveLogs(
								"unexpected result code: " + resultCode
										+ " | result text: \""
										+ serverResponse.getResultText() + "\"");
				ChromiumServer.getInstance().cancelRequests();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				SysLogFile.getInstance()
						.saveLogs("Resourcefiles Not Downloaded ");
				showDialog(dialog_Show_Resourcefiles_Not_Downloaded);
				break;
			}
		} else {
			switch (httpError) {
			// errors after which the request is retried
			case HTTPRequest.HTTP_ERROR_READERROR:
			case HTTPRequest.HTTP_ERROR_NOCONNECTION:
			case HTTPRequest.HTTP_ERROR_CONNECTION_LOST:
				// Connection-type errors cancel and forget the current request, then retry from
				// the stored count.
				ChromiumServer.getInstance().cancelRequests();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				// No progress since the last request: count one more retry and wait 5 s before
				// asking again, unless the limit has been reached, in which case the failure
				// dialog is shown instead. If progress was made, the counter starts over at zero.
				if (lastSoundfile == up.getIntPreference("numberOfDownloadedSoundFiles")) {
					if (MAX_SOUNDFILE_DOWNLOAD_RETRIES > retriesSingleFile) {
						retriesSingleFile++;
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						SysLogFile.getInstance().saveLogs(
								"Resourcefiles Not Downloaded ");
						showDialog(dialog_Show_Resourcefiles_Not_Downloaded);
					}
				} else {
					retriesSingleFile = 0;
				}
				// A new request is sent only while the counter is below 12; the request resumes at
				// the stored count with the stored stream version.
				if (MAX_SOUNDFILE_DOWNLOAD_RETRIES > retriesSingleFile) {
					firstFile = true;
					lastSoundfile = up.getIntPreference("numberOfDownloadedSoundFiles");
					synchronized (serverRequestsLock) {
						requestSoundStreamRequest = soundInstaller
								.requestSoundStream(
										up.getIntPreference("numberOfDownloadedSoundFiles"),
										-1,
										up.getIntPreference("soundStreamVersionNumber"),
										this);
					}
				}
				break;

			default:
				SysLogFile.getInstance().saveLogs(
						serverResponse.getHttpErrorMessage());
				ChromiumServer.getInstance().cancelRequests();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				SysLogFile.getInstance()
						.saveLogs("Resourcefiles Not Downloaded ");
				showDialog(dialog_Show_Resourcefiles_Not_Downloaded);
				break;
			}
		}
	}

	/**
	 * Builds the installer from the soundstreamURL preference and sends the first request,
	 * starting at the stored download count, so a restarted workflow resumes where it stopped. The
	 * retry counter restarts at zero.
	 */
	private void initializeDownload() {

		UserPreferences up = UserPreferences.getInstance();

		SysLogFile.getInstance().saveLogs(
				"The download dir from WKF is: "
						+ Device.getInstance().getDownloadDirectory());

		soundInstaller = new SoundInstaller(false,
				up.getStringPreference("soundstreamURL"));

		lastSoundfile = up.getIntPreference("numberOfDownloadedSoundFiles");
		retriesSingleFile = 0;
		synchronized (serverRequestsLock) {
			requestSoundStreamRequest = soundInstaller.requestSoundStream(
					lastSoundfile, -1,
					up.getIntPreference("soundStreamVersionNumber"), this);
		}
	}

	/**
	 * Parses one stream: a short for the total sound count, then a byte for the version, both
	 * saved first. Each sound then carries an int number, a short id, a byte name length, that
	 * many bytes taken one per char, an int size and that many data bytes. A truncated stream ends
	 * in an IOException from DataInput.
	 */
	private void readSoundFiles(DataInput di) throws IOException,
			RecordStoreException {

		SoundInstaller si = soundInstaller;
		UserPreferences up = UserPreferences.getInstance();

		// overall number of soundfiles in SoundStreamMedia
		up.setPreference("overallNumberOfSoundFiles", di
				.readShort());

		// soundstream version number
		up.setPreference("soundStreamVersionNumber", di
				.readByte());
		up.savePreferences();
		overallNoSoundFiles = up.getIntPreference("overallNumberOfSoundFiles");
		// The bar maximum is the sound count, not 100, matching the counts the handler reports.
		dialog.setMax(overallNoSoundFiles);
		// read each sound
		for (int i = 0; i < overallNoSoundFiles; i++) {

			// sound number
			@SuppressWarnings("unused")
			int soundFileNumber = di.readInt();
			// sound id
			int soundId = di.readShort();

			byte filenameLength = di.readByte();
			StringBuffer filename = new StringBuffer(filenameLength);
			for (int j = 0; j < filenameLength; j++) {
				filename.append((char) (di.readByte()));
			}

			// sound file
			int filesize = di.readInt();
			byte[] soundFile = new byte[filesize];
			for (int j = 0; j < filesize; j++) {
				soundFile[j] = di.readByte();
			}

			String name = filename.toString();
			// Each name is checked before writing so that a stream cannot place files outside the
			// installer's target; one bad name aborts the whole stream as an IOException.
			if (!isRelativeFileName(name)) {
				throw new IOException("invalid sound file name: " + name);
			}
			si.writeFile(soundFile, name);

			// count the sound and report the progress
			if (soundId >= downloadedSoundFiles) {
				downloadedSoundFiles++;
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("percentage", downloadedSoundFiles);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}

	}

	/**
	 * Accepts only non-empty relative paths without a drive colon or a ".." segment, splitting on
	 * both slash kinds. Example: "voice/turn_left.ogg" passes, while "/x", "C:x" and "a/../b"
	 * fail.
	 */
	private static boolean isRelativeFileName(String name) {
		if (name.length() == 0 || name.startsWith("/") || name.startsWith("\\")
				|| name.indexOf(':') != -1 || new File(name).isAbsolute()) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the final count and the installed flag before finishing with RESULT_OK, so the next
	 * onCreate with the same language skips the download.
	 */
	private void showResourcefilesInstalledScreen() {
		UserPreferences up = UserPreferences.getInstance();
		up.setPreference("numberOfDownloadedSoundFiles",
				downloadedSoundFiles);
		up.setPreference("soundfilesInstalled", true);
		up.savePreferences();

		doFollowingWorkflow();
	}

	private void writeSoundStreamMedia(byte[] bytes) {

		// An absent or empty payload is ignored without a dialog or state change.
		if (bytes == null) {
			return;
		}

		if (0 >= bytes.length) {
			return;
		}

		DataInputStream di = null;

		try {
			di = new DataInputStream(new ByteArrayInputStream(bytes));
			readSoundFiles(di);
			// The install is complete only when the counted sounds equal the header total.
			// Otherwise nothing more happens here, and the request stays registered.
			if (downloadedSoundFiles == overallNoSoundFiles) {
				UserPreferences up = UserPreferences.getInstance();
				synchronized (serverRequestsLock) {
					requestSoundStreamRequest = null;
				}
				up.setPreference("overwriteSoundFiles",
						false);
				up.savePreferences();
				SysLogFile.getInstance().saveLogs("Resourcefiles Installed Screen");
				showResourcefilesInstalledScreen();
			}
		} catch (SecurityException se) {
			synchronized (serverRequestsLock) {
				requestSoundStreamRequest = null;
			}
			ChromiumServer.getInstance().cancelRequests();
			SysLogFile.getInstance().saveLogs("show Access Denied Screen");
			showDialog(dialog_access_denied);
		} catch (RecordStoreFullException e) {
			synchronized (serverRequestsLock) {
				requestSoundStreamRequest = null;
			}
			ChromiumServer.getInstance().cancelRequests();
			SysLogFile.getInstance().saveLogs(
					"show Not Enough Memory Screen");
			runOnUiThread(new Runnable() {

				public void run() {
					showDialog(dialog_error_writing_soundfile);
				}
			});
		} catch (RecordStoreException e) {
			synchronized (serverRequestsLock) {
				requestSoundStreamRequest = null;
			}
			ChromiumServer.getInstance().cancelRequests();
			SysLogFile.getInstance().saveLogs(
					"Resource files Not Downloaded Screen");
			showDialog(dialog_Show_Resourcefiles_Not_Downloaded);
		} catch (IOException e) {
			synchronized (serverRequestsLock) {
				requestSoundStreamRequest = null;
			}
			ChromiumServer.getInstance().cancelRequests();
			SysLogFile.getInstance().saveLogs(
					"show Error Writing Soundfile Screen()");
			runOnUiThread(new Runnable() {

				public void run() {
					showDialog(dialog_error_writing_soundfile);
				}
			});
		} finally {
			if (di != null) {
				try {
					di.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstFile = true;
		dialog = new ProgressDialog(this);
		// The language code is checked as a substring of the supported list: "de" is found and
		// kept, while "ja" is not found and falls back to "en".
		currentLocale = getResources().getConfiguration().locale.getLanguage();
		// check if current locale is supported
		if ("en de es fr it".indexOf(currentLocale) == -1) {
			currentLocale = "en";
		}
		UserPreferences up = UserPreferences.getInstance();
		// check if there is a different locale then the one used when the
		// download was initiated
		if (currentLocale.equalsIgnoreCase(up.getStringPreference("english")))
			localeChanged = false;
		else {
			localeChanged = true;
		}
		// check if soundfiles are not installed then install them
		boolean installed = up.getBooleanPreference("soundfilesInstalled");
		// Nothing is downloaded only when sounds are installed and the language matches the one
		// saved by the last onDestroy. Otherwise all download state is reset, so a language change
		// fetches every file again.
		if (installed && currentLocale.equalsIgnoreCase(up.getStringPreference("english"))) {
			doFollowingWorkflow();
		} else {
			up.setPreference("soundfilesInstalled", false);
			up.setPreference("numberOfDownloadedSoundFiles",
					0);
			up.setPreference("soundStreamVersionNumber", -1);
			up.setPreference("overwriteSoundFiles", true);
			up.savePreferences();
			showDialog(dialog_Show_DownloadSounds_Confiramtion);
		}
	}

	@Override
	protected Dialog onCreateDialog(int reason) {
		// Each alert closes the activity from its OK button; the shared progress dialog is
		// configured here rather than built anew.
		Dialog dialog;
		switch (reason) {
		case dialog_access_denied:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			((AlertDialog) dialog).setTitle(R.string.messageInfo);
			((AlertDialog) dialog).setIcon(R.drawable.alert_dialog_icon);
			((AlertDialog) dialog).setMessage(getResources().getString(
					R.string.accessDeniedError));
			((AlertDialog) dialog).setButton(getResources().getString(R.string.okLabel),
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface DI, int btn) {
							SysLogFile.getInstance().saveLogs("OK button");
							finish();
						}
					});
			((AlertDialog) dialog).show();
			break;
		case dialog_error_writing_soundfile:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			((AlertDialog) dialog).setTitle(R.string.messageInfo);
			((AlertDialog) dialog).setIcon(R.drawable.alert_dialog_icon);
			((AlertDialog) dialog).setMessage(getResources().getString(
					R.string.errorWritingFileMessage));
			((AlertDialog) dialog).setButton(getResources().getString(R.string.okLabel),
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface DI, int btn) {
							SysLogFile.getInstance().saveLogs("OK button");
							finish();
						}
					});
			((AlertDialog) dialog).show();
			break;
		case dialog_Show_Resourcefiles_Not_Downloaded:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			((AlertDialog) dialog).setTitle(R.string.messageInfo);
			((AlertDialog) dialog).setIcon(R.drawable.alert_dialog_icon);
			((AlertDialog) dialog).setMessage(getResources().getString(
					R.string.downloadResourcesFailed));
			((AlertDialog) dialog).setButton(getResources().getString(R.string.okLabel),
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface DI, int btn) {
							runOnUiThread(new Runnable() {

								public void run() {
									finish();
								}
							});
						}
					});
			((AlertDialog) dialog).show();
			break;
		case dialog_Show_Wrong_Soundfiles_Version:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			((AlertDialog) dialog).setTitle(R.string.messageInfo);
			((AlertDialog) dialog).setIcon(R.drawable.alert_dialog_icon);
			((AlertDialog) dialog).setMessage(getResources().getString(
					R.string.wrongVersionNumberErrorMessage));
			((AlertDialog) dialog).setButton(getResources().getString(R.string.okLabel),
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface DI, int btn) {
							SysLogFile.getInstance().saveLogs("OK button");
							finish();
						}
					});
			((AlertDialog) dialog).show();
			break;
		case dialog_Show_Resourcefiles_Progress:
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setIcon(R.drawable.alert_dialog_icon);
			this.dialog.setTitle(R.string.messageInfo);
			this.dialog.setMessage(getResources().getString(
					R.string.downloadResourcesInProgressMessage)
					+ " " + getResources().getString(R.string.connectingToServerMessage));
			this.dialog.setProgress(0);
			this.dialog.setCancelable(false);
			dialog = this.dialog;
			break;
		case dialog_Show_Connection_Progress:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setTitle(getResources().getString(
					R.string.dataTransferMessage));
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.pleaseWaitMessage));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						// Cancelling the connection wait drops pending requests and returns to the
						// confirmation question.
						public void onCancel(DialogInterface arg0) {
							removeDialog(dialog_Show_Connection_Progress);
							ChromiumServer.getInstance().cancelRequests();
							showDialog(dialog_Show_DownloadSounds_Confiramtion);
						}
					});
			break;
		case dialog_Show_DownloadSounds_Confiramtion:
			dialog = new AlertDialog(this, R.style.skoDialogTheme) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
			((AlertDialog) dialog).setTitle(R.string.messageInfo);
			((AlertDialog) dialog).setIcon(R.drawable.alert_dialog_icon);
			String message = getResources().getString(
					R.string.messageConfiramtionDownloadSoundsNavigation)
					+ "\n"
					+ getResources().getString(
							R.string.messageConfiramtionDownloadSoundsNow);
			((AlertDialog) dialog).setMessage(message);
			((AlertDialog) dialog).setButton(getResources().getString(R.string.okLabel),
					new Dialog.OnClickListener() {

						public void onClick(DialogInterface DI, int btn) {
							initializeDownload();
							showDialog(dialog_Show_Connection_Progress);

						}
					});
			((AlertDialog) dialog).setButton2(getResources().getString(
					R.string.skip_label), new Dialog.OnClickListener() {

				// Skipping reports RESULT_CANCELED when started by StartNavigationWorkflow and
				// otherwise lets the chain continue with RESULT_OK. The cleared flag is saved by
				// onDestroy's savePreferences.
				public void onClick(DialogInterface DI, int btn) {
					UserPreferences up = UserPreferences.getInstance();
					up.setPreference("soundfilesInstalled", false);
					if (getCallingActivity() != null
							&& getCallingActivity().getClassName().equals(
									StartNavigationWorkflow.class.getName())) {
						setResult(RESULT_CANCELED);
						finish();
					} else
						doFollowingWorkflow();
				}
			});
			((AlertDialog) dialog).setCancelable(true);
			((AlertDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							UserPreferences up = UserPreferences.getInstance();
							up.setPreference("soundfilesInstalled", false);
							if (getCallingActivity() != null
									&& getCallingActivity().getClassName()
											.equals(
													StartNavigationWorkflow.class
															.getName())) {
								setResult(RESULT_CANCELED);
								finish();
							} else
								doFollowingWorkflow();
						}
					});
			((AlertDialog) dialog).show();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysLogFile.getInstance().saveLogs("onDestroy SoundfilesDownloadWorkflow");
		UserPreferences up = UserPreferences.getInstance();
		// Saving the language here is what onCreate compares against next time.
		up.setPreference("english", currentLocale);
		// check if files not installed then save downloaded files information
		if (!up.getBooleanPreference("soundfilesInstalled")) {
			System.out
					.println("SoundfilesDownload - OnDestroy - saving downloaded sounds: "
							+ downloadedSoundFiles);
			up.setPreference("numberOfDownloadedSoundFiles",
					downloadedSoundFiles);
		}
		up.savePreferences();
		soundInstaller = null;
		currentLocale = null;
		dialog = null;
		handler = null;
		synchronized (serverRequestsLock) {
			requestSoundStreamRequest = null;
		}
	}

	/**
	 * The current request is read under the lock and compared by identity, so responses to
	 * requests that were cancelled or replaced are only logged. The connection dialog is dismissed
	 * in every case.
	 */
	public void serverRequestFinished(final ServerResponse serverResponse) {
		final ServerRequest serverRequest = serverResponse.getServerRequest();
		ServerRequest soundStreamReq;
		synchronized (serverRequestsLock) {
			soundStreamReq = requestSoundStreamRequest;
		}
		dismissDialog(dialog_Show_Connection_Progress);
		if (serverRequest == soundStreamReq) {
			handleRSSRFinished(serverResponse);
		} else {
			SysLogFile.getInstance().saveLogs("unexpected server request: " + serverRequest);
		}
	}
}
