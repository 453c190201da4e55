package com.zendavel.qvr.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

public class QVR_NASLoginHandler {
	private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController(true);
	private Context mContext = null;
	private QCL_Server mSelServer = null;
	private QCL_Session mNewSession = null;
	private int mLaunchFrom = 1;
	private boolean mIsUserNamePasswordError = false;
	private AlertDialog mLoginErrorAlertDlg = null;
	private AlertDialog mQidSuggestLoginDialog = null;
	
	
	public static class Builder {
		private Context context;
		private QBW_AuthenticationAPI authAPI = null;
		private int launchFrom = 1;
		private int buildOemType = 1;
		boolean supportRedirect = false;

		public Builder(Context context){
			this.context = context;
		}
		public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI) {
			this.authAPI = authAPI;
			return this;
		}
		public Builder setOemType(int buildOemType) {
			this.buildOemType = buildOemType;
			return this;
		}
		public Builder setLaunchBehavior(int launchFrom){
			this.launchFrom = launchFrom;
			return this;
		}
		
		public Builder setSupportRedirect(boolean supportRedirect){
			this.supportRedirect = supportRedirect;
			return this;
		}
		
		public QVR_NASLoginHandler create(){
			return new QVR_NASLoginHandler(this);
		}
	}	

	/**
	 * Asks whether to sign in with a QID after a connection failure. "Yes" (index 0) reports 60
	 * with a fresh session for serverNew. "No" (index 1) falls back to the failure handling chosen
	 * by mLaunchFrom. mContext must be an Activity because of the cast below.
	 */
	protected void showQidLoginConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		String errorMsg = mContext.getResources().getString(R.string.qid_suggest_to_login_message) + "<br>"
				+ mContext.getResources().getString(R.string.what_is_qid);
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						final CharSequence[] items = {mContext.getResources().getString(R.string.yes), mContext.getResources().getString(R.string.no)};
						QBU_DialogManagerV2.showChoiceDialog(mContext, 
								mContext.getResources().getString(R.string.connection_failure),
								errorMsg,
								true, items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										QCL_Session session = new QCL_Session();
										session.setServer(serverNew);
										
										// Indices follow the items array: 0 is yes, 1 is no. Any
										// other index is ignored.
										switch(which){
											case 0:
												if(listener != null){
													listener.loginFinished(60, session, mCommandResultController);
												}
												break;
											case 1:
												// mLaunchFrom picks the follow-up, as the log tags
												// show: 2 is edit server, 1 is app login, 3 is
												// manual login, and anything else gets the generic
												// error dialog.
												if (mLaunchFrom == 2) {
													DebugLog.log("FROM_EDIT_SERVER");
													showEditModeConnectErrorDlg(listener, mSelServer);
												} else if (mLaunchFrom == 1) {
													DebugLog.log("FROM_APP_LOGIN");
													showAPPLoginConnectErrorDlg(listener, mSelServer);
												} else if (mLaunchFrom == 3) {
													DebugLog.log("FROM_MANUAL_LOGIN");
													// This depends on mNewSession already being set. The
													// error paths report mSelServer, not the serverNew
													// passed in.
													mNewSession.setServer(mSelServer);
													listener.loginFinished(51, mNewSession, mCommandResultController);
												} else {
													showConnectErrorDlg(listener, mSelServer);
												}												
												break;
										}										
									}
								},
								new DialogInterface.OnKeyListener() {								
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if(listener != null){
											listener.loginFinished(52, mNewSession, mCommandResultController);
										}								
										return false;
									}
								},
								false,
								new DialogInterface.OnCancelListener() {									
									@Override
									public void onCancel(DialogInterface dialog) {
										if(listener != null){
											listener.loginFinished(52, mNewSession, mCommandResultController);
										}
									}
								}
   		            	);	
					}
				}
		);
	}
	
	/**
	 * Shown when the QID token has expired. OK reports 61 with a session for serverNew. Cancel
	 * takes the same mLaunchFrom fallback as the QID confirm dialog.
	 */
	protected void showTokenExpiredConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.qid_expired);
						// The nickname comes from mSelServer's QID, not from serverNew.
						builder.setMessage(String.format(mContext.getResources().getString(R.string.qid_expired_message), QCL_CloudUtil.getNickInfo(mContext, mSelServer.getQid())));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														QCL_Session session = new QCL_Session();
														session.setServer(serverNew);
														if(listener != null){
															listener.loginFinished(61, session, mCommandResultController);
														}
													}
												});
						builder.setNegativeButton(R.string.cancel, 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														if (mLaunchFrom == 2) {
															DebugLog.log("(Robin)FROM_EDIT_SERVER");
															showEditModeConnectErrorDlg(listener, mSelServer);
														} else if (mLaunchFrom == 1) {
															DebugLog.log("(Robin)FROM_APP_LOGIN");
															showAPPLoginConnectErrorDlg(listener, mSelServer);
														} else if (mLaunchFrom == 3) {
															DebugLog.log("(Robin)FROM_MANUAL_LOGIN");
															mNewSession.setServer(mSelServer);
															listener.loginFinished(51, mNewSession, mCommandResultController);
														} else {
															showConnectErrorDlg(listener, mSelServer);
														}
													}
												});
						// mQidSuggestLoginDialog is shared with showCloudServerErrorConfirmDlg, so
						// whichever dialog was shown last owns the field.
						mQidSuggestLoginDialog = builder.create();
						mQidSuggestLoginDialog.setCanceledOnTouchOutside(false);
						mQidSuggestLoginDialog.show();
					}
				}
		);
	}
	
	/**
	 * There is only one button. OK reports 52 with mNewSession, not with a session for serverNew.
	 */
	protected void showCloudServerErrorConfirmDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.qid_signin_failed_server_error);
						builder.setMessage(mContext.getResources().getString(R.string.qid_signin_failed_server_error_message));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														QCL_Session session = new QCL_Session();
														session.setServer(serverNew);
														if(listener != null){
															listener.loginFinished(52, mNewSession, mCommandResultController);
														}
													}
												});
						mQidSuggestLoginDialog = builder.create();
						mQidSuggestLoginDialog.setCanceledOnTouchOutside(false);
						mQidSuggestLoginDialog.show();
					}
				}
		);
	}
	
	
	/**
	 * Failure dialog for app login with three outcomes. "Other connection" opens the connection
	 * chooser. "Modify" reports 54 or 53. Cancel, back or an outside touch reports 52.
	 */
	protected void showAPPLoginConnectErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {
						// If building or showing the dialog throws, the exception is only logged
						// and the listener is never called.
						try {
							final DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(listener != null){
										listener.loginFinished(52, mNewSession, mCommandResultController);
									}
								}
							};
								
							LayoutInflater inflater = LayoutInflater.from(mContext);
							final View view = inflater.inflate(R.layout.dialog_connect_failed_choice, null);
							
							androidx.appcompat.app.AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(mContext);
							builder.setTitle(CommonFunctions.serverDisplayName(mContext, serverNew))
								   .setView(view)
								   .setNegativeButton(R.string.cancel, onCancelClick);

							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									if(listener != null){
										listener.loginFinished(52, mNewSession, mCommandResultController);
									}
								}
							});
							final androidx.appcompat.app.AlertDialog dlg = builder.create();
							
							
							View.OnClickListener onTouchClickListener = new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dlg.dismiss();
									showSelectConnectDlg(listener, serverNew);
								}
							};

							// The layout may lack either view, so each one is wired only if it is
							// found.
							View cfOtherContent = view.findViewById(R.id.IDCARD_CF_OTHER_CONNECTION);
							if(cfOtherContent != null){
								cfOtherContent.setOnClickListener(onTouchClickListener);
							}

							View cfModifyLayout= view.findViewById(R.id.IDCARD_CF_MODIFY);
							if(cfModifyLayout != null){
								cfModifyLayout.setOnClickListener(new View.OnClickListener() {	
									@Override
									public void onClick(View v) {
										dlg.dismiss();
										QCL_Session session = new QCL_Session();
										session.setServer(serverNew);
										if(listener != null){
											// 54 is reported after a credential failure and 53
											// otherwise, so mIsUserNamePasswordError must be set
											// before the user taps.
											if (mIsUserNamePasswordError) {
												listener.loginFinished(54, session, mCommandResultController);
											} else {
												listener.loginFinished(53, session, mCommandResultController);
											}
										}
									}
								});
							}

							
							// Touching outside cancels the dialog, which goes through the cancel
							// listener and reports 52.
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
				        } catch (Exception ex) {
				        	DebugLog.log("Exception: " + ex.toString());
				        }
					}
				}
		);
	}
	
	
	/**
	 * Unlike the dialogs above, this one is not posted with runOnUiThread. It must be called on
	 * the UI thread, because Android dialogs need a Looper thread.
	 */
	protected void showUsernamePasswordErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew, final boolean showQID) {
		final CharSequence[] items = {mContext.getResources().getString(R.string.edit_user_pwd)};
		final CharSequence[] itemsQidLogin = {mContext.getResources().getString(R.string.edit_user_pwd), mContext.getResources().getString(R.string.qid_signin)};
		String msg = "";
		CharSequence[] displayItems = items;
		// With showQID a second "QID sign in" choice is added at index 1, and the message gains
		// the QID explanation.
		if (showQID) {
			msg = mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>"
					+ mContext.getResources().getString(R.string.what_is_qid);
			displayItems = itemsQidLogin;
		} else {
			msg = mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		}
		try {
			QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure), 
					msg, showQID, 
					displayItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case 0: // edit username/password
									showEditUserPsdDlg(listener, serverNew);
									break;
								case 1: // QID login
									QCL_Session session = new QCL_Session();
									session.setServer(serverNew);
									if (listener != null) {
										listener.loginFinished(60, session, mCommandResultController);
									}
									break;
							}
						}
					},
					new DialogInterface.OnKeyListener() {								
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(listener != null){
								listener.loginFinished(52, mNewSession, mCommandResultController);
							}								
							return false;
						}
					},
					false,
					new DialogInterface.OnCancelListener() {									
						@Override
						public void onCancel(DialogInterface dialog) {
							if(listener != null){
								listener.loginFinished(52, mNewSession, mCommandResultController);
							}
						}
					}
		   	);
		} catch (Exception ex) {
			DebugLog.log("Exception: " + ex.toString());
		}
	}
	
	/**
	 * Item order is fixed: edit, then QID sign-in if showQID, then save. Save is always last, so
	 * hiding it never shifts the other indices.
	 */
	protected void showEditModeUsernamePasswordErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew, final boolean showQID) {
		final String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
		final CharSequence[] items = {mContext.getResources().getString(R.string.edit_this_connect)};
		final CharSequence[] itemsSaveAnyway = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.save_this_connection)};
		final CharSequence[] itemsQidLogin = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.qid_signin)};
		final CharSequence[] itemsQidLoginSaveAnyway = {mContext.getResources().getString(R.string.edit_this_connect), mContext.getResources().getString(R.string.qid_signin),
				mContext.getResources().getString(R.string.save_this_connection)};
		String msg;
		CharSequence[] displayItems;
		if (showQID) {
			msg = mContext.getResources().getString(R.string.incorrect_username_or_password_with_qid) + "<br>"
					+ mContext.getResources().getString(R.string.what_is_qid);
		} else {
			msg = mContext.getResources().getString(R.string.your_login_credentials_are_incorrect_or_your_account_is_no_longer_valid);
		}
		// The save option is dropped when the vlink package is qmail or when this app's own
		// package is qsyncpro. Without save, the lists hold at most the edit and QID items.
		if (!appPackageName.equalsIgnoreCase("com.zendavel.qmail") &&
				!mContext.getPackageName().equalsIgnoreCase("com.zendavel.qsyncpro")) {
			if (showQID) {
				displayItems = itemsQidLoginSaveAnyway;
			} else {
				displayItems = itemsSaveAnyway;
			}
		} else {
			if (showQID) {
				displayItems = itemsQidLogin;
			} else {
				displayItems = items;
			}
		}
		
		QBU_DialogManagerV2.showChoiceDialog(mContext, mContext.getResources().getString(R.string.connection_failure),
				msg, showQID, 
				displayItems,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QCL_Session session = new QCL_Session();
						session.setServer(serverNew);
						// Index 1 means QID sign-in only when showQID. Without it, index 1 is
						// save, so both switches must follow the item arrays above.
						if (showQID) {
							switch (which) {
								case 0: // edit this connect
									if (listener != null){
										listener.loginFinished(54, session, mCommandResultController);
									}
									break;
								case 1: // QID login
									if (listener != null){
										listener.loginFinished(60, session, mCommandResultController);
									}
									break;
								case 2: // save this connection
									if (listener != null){
										listener.loginFinished(55, session, mCommandResultController);
									}
									break;
							}
						} else {
							switch (which) {
								case 0: // edit this connect
									if(listener != null){
										listener.loginFinished(54, session, mCommandResultController);
									}
									break;
								case 1: // save this connection
									if (listener != null){
										listener.loginFinished(55, session, mCommandResultController);
									}
									break;
							}
						}
					}
				},
				new DialogInterface.OnKeyListener() {								
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(listener != null){
						listener.loginFinished(52, mNewSession, mCommandResultController);
					}								
					return false;
				}
			},
			false,
			new DialogInterface.OnCancelListener() {									
				@Override
				public void onCancel(DialogInterface dialog) {
					if(listener != null){
						listener.loginFinished(52, mNewSession, mCommandResultController);
					}
				}
			}
		);
	}
	
	/**
	 * Failure dialog for editing a server. "Use other connection" is hidden. "Modify" reports 54
	 * or 53 depending on mIsUserNamePasswordError. "Save anyway" reports 55.
	 */
	protected void showEditModeConnectErrorDlg(final LoginServerStatusListener listener, final QCL_Server serverNew) {
		((Activity)mContext).runOnUiThread(
				new Runnable() {
					public void run() {

						View layout = View.inflate(mContext, R.layout.qbu_widget_login_error_dialog, null);

						((TextView)  layout.findViewById(R.id.textView_error_info)).setText(R.string.str_connect_fail_recommend_you_use_other_connection);

						Button buttonUseOtherConnection = (Button) layout.findViewById(R.id.button_UseOtherConnection);
						buttonUseOtherConnection.setVisibility(View.GONE);

						Button buttonModify = (Button) layout.findViewById(R.id.button_Modify);
						buttonModify.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// mLoginErrorAlertDlg is assigned before show() below, and clicks
								// can only arrive after show(), so the field is already set here.
								mLoginErrorAlertDlg.dismiss();
								QCL_Session session = new QCL_Session();
								session.setServer(serverNew);
								if(listener != null){
									if (mIsUserNamePasswordError) {
										listener.loginFinished(54, session, mCommandResultController);
									} else {
										listener.loginFinished(53, session, mCommandResultController);
									}
								}
							}
						});
						buttonModify.setText(R.string.edit_this_connect);
						
						final String appPachageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
						Button buttonSaveAnyway = (Button) layout.findViewById(R.id.button_Save_anyway);
						// Save-anyway is hidden only by the vlink package name, here qmail or
						// qsync.
						if (appPachageName.equalsIgnoreCase("com.zendavel.qmail")
								|| appPachageName.equalsIgnoreCase("com.zendavel.qsync")) {
							buttonSaveAnyway.setVisibility(View.GONE);
						} else {
							buttonSaveAnyway.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mLoginErrorAlertDlg.dismiss();
									QCL_Session session = new QCL_Session();
									session.setServer(serverNew);
									if(listener != null){
										listener.loginFinished(55, session, mCommandResultController);
									}
								}
							});	
						}
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.connection_failure);
						// Because the dialog is not cancelable, back does not trigger the cancel
						// listener. The key listener dismisses the dialog and reports 52 itself.
						builder.setCancelable(false);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					        	DebugLog.log("onKey() called");
								// Only back reacts. Returning false leaves all keys to default
								// handling, and a back press may deliver more than one event.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									dialog.dismiss();
									if(listener != null){
									listener.loginFinished(52, mNewSession, mCommandResultController);
									}
								}
								return false;
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								listener.loginFinished(52, mNewSession, mCommandResultController);
							}
						});
                        try {
							mLoginErrorAlertDlg = builder.setView(layout).create();
							mLoginErrorAlertDlg.show();
				        } catch (Exception ex) {
				        	DebugLog.log("Exception: " + ex.toString());
				        }						
					}
				}
		);
	}
	
	public void disableProgressDialog() {
		progressDialogHandler.sendEmptyMessage(2);
	}
}
