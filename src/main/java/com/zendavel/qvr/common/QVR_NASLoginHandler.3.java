package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;

/**
 * Drives the dialog steps of a NAS login after a problem: wrong credentials, failed connection,
 * changed IP, and re-entering username and password. Every dialog is built inside runOnUiThread,
 * so mContext must be an Activity. Each exit path reports through listener.loginFinished with a
 * result code and mCommandResultController.
 */
public class QVR_NASLoginHandler {
	private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
	private View mView = null;
	private Context mContext = null;
	private QCL_Server mSelServer = null;
	private QCL_Session mNewSession = null;

	private EditText mUserNameEditText = null;
	private EditText mUserPasswordEditText = null;
	private Dialog mEditDialog = null;
	/**
	 * Starts true and is set false only when the user answers No to the new IP. After that, a Yes
	 * no longer stores mNewIP into the server, but the login still targets mNewIP.
	 */
	boolean mUseNewIP = true;
	private LoginServerStatusListener mNASLoginHandlerListener = new LoginServerStatusListener();
	/**
	 * Empty means no new address; the IP-change dialog stores it into the server only when it is
	 * non-empty.
	 */
	private String mNewIP = "";
	/**
	 * Cleared each time the connection picker opens, so entries from a previous server do not
	 * remain.
	 */
	private HashMap<Integer, QBW_NASLoginHandler.doSelectConnectType> mSelectMap = new HashMap<>();
	private QBW_LoginStatusListener mLoginListener = null;
	/**
	 * Shows the wrong-credentials dialog. With showQID the message gains a second line and a
	 * second choice, so which can be 0 or 1; without it only choice 0 exists. The strings are read
	 * on the calling thread and the dialog is shown on the UI thread.
	 */
	protected void showLoginUsernamePasswordErrorDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server, final boolean showQID) {
		String errorMsg = showQID ? mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>" + mContext.getResources().getString(R.string.what_is_qid) :
				mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CharSequence[] itemQID = new CharSequence[]{mContext.getResources().getString(R.string.modifynasinfo)};
				CharSequence[] items = new CharSequence[]{mContext.getResources().getString(R.string.modifynasinfo),
					mContext.getResources().getString(R.string.qid_signin)};
				QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure),
						errorMsg,showQID, showQID?items:itemQID, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choices hand back a fresh session wrapping the failed server,
								// whereas the key and cancel paths pass mNewSession.
								QCL_Session qclSession = new QCL_Session();
								qclSession.setServer(server);
								switch(which){
									case 0://NPA
										if (listener != null) {
											listener.loginFinished(54, qclSession, mCommandResultController);
										}
										break;
									case 1://QID
										if (listener != null) {
											listener.loginFinished(60, qclSession, mCommandResultController);
										}
										break;
								}
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (listener != null) {
									listener.loginFinished(52,
											mNewSession, mCommandResultController);
								}
								// Returning false leaves the key to the dialog's own handling.
								return false;
							}
						}, false, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (listener != null) {
									listener.loginFinished(52,
											mNewSession, mCommandResultController);
								}
							}
						});
			}
		});
	}

	/**
	 * Offers two recoveries after a failed connection: pick another connection, or re-enter
	 * credentials. The back key and cancel both end the login with code 52.
	 */
	protected void showConnectErrorDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CharSequence[] items = new CharSequence[2];
				items[0] = mContext.getResources().getString(R.string.other_connection);
				items[1] = mContext.getResources().getString(R.string.edit_user_pwd);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getResources().getString(R.string.connect_fail_recommend_you_use_other_connection));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						switch (item) {
							case 0:
								showSelectConnectDlg(listener, serverNew);
								break;
							case 1:
								showEditUserPsdDlg(listener, serverNew);
								break;
							default:
								break;
						}
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						DebugLog.log("onKey() called");
						// Only the release of the back key is consumed, so dismissing and
						// reporting happen once per key press, not on both down and up.
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							if (listener != null) {
								listener.loginFinished(52,mNewSession, mCommandResultController);
							}
							return true;
						}
						return false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (listener != null) {
							listener.loginFinished(52,mNewSession, mCommandResultController);
						}
					}
				});
				// Any exception while creating or showing the dialog is only logged; the listener
				// then gets no result from this dialog.
				try {
					AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception e) {
					DebugLog.log("Exception: " + e.toString());
				}
			}
		});
	}

	/**
	 * Asks whether to reconnect with mNewIP. Yes stores the address in the server (external IP for
	 * QGenie, otherwise the local IP map), clears login-related lists and logs in directly to
	 * mNewIP. No opens the connection picker when more than one connection exists, otherwise it
	 * ends with code 51. Ports come from mSelServer, so mSelServer must already be set.
	 */
	protected void showIPchangeDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(String.format(mContext.getResources().getString(R.string.ip_change_detected_whether_to_connect_with_the_new_ip), mNewIP)).setPositiveButton(R.string.yes
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (mUseNewIP && !mNewIP.equals("")) {
									if (serverNew.isQGenie()) {
										serverNew.setExternalIP(mNewIP);
									} else {
										serverNew.getLocalIP().put(mNewIP, mNewIP);
									}
								}
								// Cleared before NASLogin so lists from the previous attempt do
								// not carry into the retry.
								serverNew.cleanLoginRelatedList();
								QCL_IPInfoItem connectAddr;
								// With a user-set port, the user-entered external or internal port
								// is used and the last flag is true. With auto port,
								// mSelServer.getPort() is used and the flag is false. Address type
								// 2 goes with QGenie and 1 otherwise, matching the port type
								// passed.
								if (!mSelServer.isUseAutoPort()) {
									if (serverNew.isQGenie()) {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getUserInputExternalPort(), -1, 2, QBW_LoginHelper.getPortType(2), true, true);
									} else {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getUserInputInternalPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, true);
									}
								} else {
									if (serverNew.isQGenie()) {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getPort(), -1, 2, QBW_LoginHelper.getPortType(2), true, false);
									} else {
										connectAddr = new QCL_IPInfoItem(mNewIP, mSelServer.getPort(), -1, 1, QBW_LoginHelper.getPortType(1), true, false);
									}
								}
								NASLogin(listener, serverNew, connectAddr);
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mUseNewIP = false;
								dialog.dismiss();
								if (serverNew.getConnectList().size() > 1) {
									showSelectConnectDlg(listener, serverNew);
								} else {
									listener.loginFinished(51,mNewSession, mCommandResultController);
								}
							}
						});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							listener.loginFinished(52,mNewSession, mCommandResultController);
							return true;
						}
						return false;
					}
				});
				try {
					AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception e) {
					DebugLog.log("Exception: " + e.toString());
				}
			}
		});
	}

	/**
	 * Credential dialog opened from connection selection. It uses a fresh listener and no title,
	 * and OK runs selectConnectType.connect() instead of a new login.
	 */
	protected void showEditUserPsDlg(QBW_NASLoginHandler.doSelectConnectType selectConnectType) {
		showEditUserPsdDlg(new LoginServerStatusListener(), selectConnectType, mSelServer, false);
	}

	/**
	 * Credential dialog after a failed login. The title is shown and OK starts NASLogin.
	 */
	protected void showEditUserPsdDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QCL_Server server) {
		showEditUserPsdDlg(listener, null, server, true);
	}

	/**
	 * Builds the username/password dialog. Any earlier instance is dismissed first, because the
	 * edit-text fields are shared members and only one dialog may own them. Prefill and OK read
	 * and write mSelServer, not the server parameter.
	 */
	protected void showEditUserPsdDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, final QBW_NASLoginHandler.doSelectConnectType selectConnectType, final QCL_Server server, final boolean showTitle) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.qbu_edit_user_pwd_dialog, null);

				if (mEditDialog != null) {
					mEditDialog.dismiss();
					mEditDialog = null;
				}

				mEditDialog = new Dialog(mContext);
				mEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // No TitleBar
				mEditDialog.setContentView(layout);
				if(mEditDialog.getWindow() != null) {
					mEditDialog.getWindow().setBackgroundDrawableResource(R.drawable.round_dialog);
				}
				// region change style
				mUserNameEditText = (EditText) mEditDialog.findViewById(R.id.editText_username);
				mUserPasswordEditText = (EditText) mEditDialog.findViewById(R.id.editText_userpassword);
				if (QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qmanager")) {
					TextView rememberMeTextview = (TextView) mEditDialog.findViewById(R.id.textview_value_loginautomatically);
					if (rememberMeTextview != null)
						rememberMeTextview.setText(R.string.qbu_2sv_keep_me_logged_in);
				}
				Button btnOK = (Button) mEditDialog.findViewById(R.id.btn_ok);
				if (!showTitle) {
					TextView tvTitle = (TextView) mEditDialog.findViewById(R.id.title);
					View titleLine = mEditDialog.findViewById(R.id.titleLine);
					if (tvTitle != null)
						tvTitle.setVisibility(View.GONE);
					if (titleLine != null)
						titleLine.setVisibility(View.GONE);
				}
				final TextView showPassword = (TextView) mEditDialog.findViewById(R.id.showpassword_toggle);
				showPassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toggle state is read from the label text, so the label must stay
						// exactly R.string.show or R.string.hide.
						if (showPassword.getText().equals(mContext.getResources().getString(R.string.show))) {
							mUserPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							showPassword.setText(R.string.hide);
						} else {
							mUserPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							showPassword.setText(R.string.show);
						}
						// Changing the input type moves the cursor, so this puts it back at the
						// end.
						mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
					}
				});
				final CheckBox checkBoxRememberPassword = (CheckBox) mEditDialog.findViewById(R.id.checkBox_RememberPassword);
				checkBoxRememberPassword.setChecked(mSelServer.getDoRememberPassword().equals("1") ? true : false);
				// endregion

				mUserPasswordEditText.setText("");
				// For wake-up devices, firmware 1.2.0 or newer (for example "1.2.1" compares >= 0)
				// keeps the stored username and leaves it editable. Older firmware fixes the name
				// to "admin" and disables the field. Unknown firmware suggests "admin" but keeps
				// the field editable.
				if (QCL_QNAPCommonResource.isQuWakeUpDevice(mSelServer)) {
					String strFWversion = mSelServer.getFWversion();
					if (!TextUtils.isEmpty(strFWversion)) {
						if (QCL_CommonFunctions.compareVersion(mSelServer.getFWversion(), "1.2.0") >= 0) {
							mUserNameEditText.setText(mSelServer.getUsername());
							mUserNameEditText.setEnabled(true);
							mUserNameEditText.requestFocus();
						} else {
							mUserNameEditText.setText("admin");
							mUserNameEditText.setEnabled(false);
							mUserPasswordEditText.requestFocus();
						}
					} else {
						mUserNameEditText.setText("admin");
						mUserNameEditText.setEnabled(true);
						mUserPasswordEditText.requestFocus();
					}
				} else {
					mUserNameEditText.setText(mSelServer.getUsername());
					if (mSelServer.getUsername() != null && !mSelServer.getUsername().isEmpty()) {
						mUserPasswordEditText.requestFocus();
					} else {
						mUserNameEditText.requestFocus();
					}
				}


				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String username = "";
						String password = "";
						boolean loginInfoOK = true;
						String alarmMessage = "";

						if (mUserNameEditText != null && String.valueOf(mUserNameEditText.getText()).length() > 0) {
							username = String.valueOf(mUserNameEditText.getText());
						} else {
							loginInfoOK = false;
							alarmMessage += mContext.getResources().getString(R.string.no_username) + "\n";
						}

						// An empty password is accepted as ""; only a missing username blocks the
						// login.
						if (mUserPasswordEditText != null) {
							if (String.valueOf(mUserPasswordEditText.getText()).length() > 0) {
								password = String.valueOf(mUserPasswordEditText.getText());
							} else {
								password = "";
							}
						} else {
							loginInfoOK = false;
							alarmMessage += mContext.getResources().getString(R.string.no_password) + "\n";
						}

						// hide virtual keyboard
						QCL_ScreenUtil.hideSoftInput(mContext, mUserNameEditText.getWindowToken());
						// The dialog closes before the result is checked; on failure the alarm
						// shows instead.
						mEditDialog.dismiss();
						if (loginInfoOK) {
							mSelServer.setUsername(username);
							mSelServer.setPassword(password);
							mSelServer.setPWUIShown(true);
							boolean rememberPassword = false;
							if (checkBoxRememberPassword != null) {
								rememberPassword = checkBoxRememberPassword.isChecked();
							}
							mSelServer.setRememberPassword(rememberPassword ? "1" : "0");
							// Update server list
							QBW_ServerController _serverController = new QBW_ServerController(mContext);
							QCL_Server curServer = _serverController.getServerByUniqueID(mSelServer.getUniqueID());
							curServer.setUsername(username);
							curServer.setPassword(password);
							_serverController.updateServer(mSelServer.getUniqueID(), curServer);
							if (mCommandResultController != null) {
								// Reset so the next attempt starts from a cleared result
								// controller.
								mCommandResultController.reset();
							}
							mSelServer.cleanLoginRelatedList();
							if (selectConnectType != null) {
								selectConnectType.connect();
							} else {  // by login behavior
								NASLogin(listener, mSelServer, new QCL_IPInfoItem());
							}
						} else {
							alarm(listener, alarmMessage, R.string.confirm, false, mView);
						}
					}
				});

				Button editCancelBtn = (Button) mEditDialog.findViewById(R.id.btn_cancel);
				editCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// hide virtual keyboard
						QCL_ScreenUtil.hideSoftInput(mContext, mUserNameEditText.getWindowToken());
						mEditDialog.cancel();
					}
				});

				mEditDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Releasing the back key ends the login with code 52, as in the other
						// dialogs.
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							listener.loginFinished(52,mNewSession, mCommandResultController);
							return true;
						}
						return false;
					}
				});
				mEditDialog.show();
			}
		});
	}

	/**
	 * Public entry point. It keeps the caller's status listener and routes the selection through
	 * the internal listener.
	 */
	public void showSelectConnectDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server)
	{
		mLoginListener = loginStatusListener;
		showSelectConnectDlg(mNASLoginHandlerListener, server);
	}

	/**
	 * Sets mSelServer before the dialog is built, because the other dialogs read ports, username
	 * and remember flag from it.
	 */
	protected void showSelectConnectDlg(final QVR_NASLoginHandler.LoginServerStatusListener listener, QCL_Server server) {
		mSelectMap.clear();
		mSelServer = server;

		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createConnectionDialog();
			}
		});
	}

	/**
	 * Defaults are launchFrom 1, OEM type 1, no authentication API and redirect off. create()
	 * hands this builder to the handler constructor.
	 */
	public static class Builder {
		private Context context;
		private QBW_AuthenticationAPI authAPI = null;
		private int launchFrom = 1;
		private int buildOemType = 1;
		boolean supportRedirect = false;
		
		public Builder(Context context) {
			this.context = context;
		}

		public QVR_NASLoginHandler.Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI)
		{
			this.authAPI = authAPI;
			return this;
		}
		
		public QVR_NASLoginHandler.Builder setOemType(int oemType)
		{
			this.buildOemType = oemType;
			return this;
		}
		
		public QVR_NASLoginHandler.Builder setLaunchBehavior(int launchFrom)
		{
			this.launchFrom = launchFrom;
			return this;
		}

		public QVR_NASLoginHandler.Builder setSupportRedirect(boolean supportRedirect)
		{
			this.supportRedirect = supportRedirect;
			return this;
		}
		public QVR_NASLoginHandler create() {
			return new QVR_NASLoginHandler(this);
		}
	}
}
