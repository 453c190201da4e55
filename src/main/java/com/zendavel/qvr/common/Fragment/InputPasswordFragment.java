/*
 * Password-entry fragment that saves the typed password and starts a NAS login. initSingletonInfo
 * injects the collaborators that doLogin uses, so it must be called first. doLogin copies the
 * password onto the server and its stored record, then takes one of three paths: a direct login
 * with the security-login item, the connect-type callback, or a plain handler login.
 */
package com.zendavel.qvr.common.Fragment;

import android.text.Editable;
import android.view.ViewGroup;

import com.zendavel.qvr.common.QVR_NASLoginHandler;
import com.lanmetro.base.ui.widget.securitylogin.QBU_InputPasswordFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class InputPasswordFragment extends QBU_InputPasswordFragment
{
    /**
     * Each collaborator stays null until initSingletonInfo sets it; doLogin checks all but the
     * listener for null before use.
     */
    protected QBW_CommandResultController mCommandResultController = null;
    protected QVR_NASLoginHandler.LoginServerStatusListener mLoginServerListener = null;
    protected QCL_IPInfoItem mSecurityLoginItem = null;
    protected QVR_NASLoginHandler mNasLoginHandler = null;
    protected QBW_NASLoginHandler.doSelectConnectType mSelectConnectType = null;
    @Override
    protected boolean init(ViewGroup application) {
        super.init(application);
        return true;
    }

    @Override
    protected void doLogin() {
        // The empty-string default means a null Editable stores "" rather than null as the
        // password.
        String password = "";
        Editable passwordEditable = mPasswordEt.getText();
        if (passwordEditable != null) {
            password = passwordEditable.toString();
        }

        mServer.setPassword(password);
        boolean isRememberPassword = mKeepLoggedInSwitch.isChecked();
        // The remember flag is kept as the string "1" or "0", not as a boolean.
        mServer.setRememberPassword(isRememberPassword ? "1" : "0");

        //save input password to DB
        QBW_ServerController controller = new QBW_ServerController(mContext);
        // Looks up the persisted record by unique ID, copies the username and new password onto
        // it, and writes it back under the same ID.
        QCL_Server existServer = controller.getServerByUniqueID(mServer.getUniqueID());
        existServer.setUsername(mServer.getUsername());
        existServer.setPassword(password);
        controller.updateServer(mServer.getUniqueID(), existServer);

        if(mCommandResultController != null)
            mCommandResultController.resetCancelRelatedFlag();

        mServer.cleanLoginRelatedList();

        // A security-login item forces a direct login with that item, with the password UI marked
        // as shown.
        if(mSecurityLoginItem != null){
            mSecurityLoginItem.setLoginDirect(true);
            mServer.setPWUIShown(true);
            if(mNasLoginHandler != null){
                mNasLoginHandler.setContext(getActivity());
                mNasLoginHandler.NASLogin(mLoginServerListener, mServer, mSecurityLoginItem);
            }
        }else{
            if (mSelectConnectType != null) {
                // The callback takes over connecting, and the early return skips the handler login
                // below.
                mSelectConnectType.connect();
                return;
            }else if(mNasLoginHandler != null){
                mNasLoginHandler.setContext(getActivity());
                // Without a security item, the handler gets a freshly built QCL_IPInfoItem.
                mNasLoginHandler.NASLogin(mLoginServerListener, mServer, new QCL_IPInfoItem());
            }
        }
    }

    public void initSingletonInfo(QBW_CommandResultController commandResultController, QVR_NASLoginHandler.LoginServerStatusListener loginServerListener, QCL_IPInfoItem securityLoginItem, QVR_NASLoginHandler nasLoginHandler, QBW_NASLoginHandler.doSelectConnectType selectConnectType){
        mCommandResultController = commandResultController;
        mLoginServerListener = loginServerListener;
        mSecurityLoginItem = securityLoginItem;
        mNasLoginHandler = nasLoginHandler;
        mSelectConnectType = selectConnectType;
    }
}
