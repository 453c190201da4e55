/*
 * A server list row that finds its name, host, user name and icon views on first use and reports
 * clicks to handlers set by its owner. A click on the row, a long click, or a tap on the edit
 * button or its surrounding layout sends a Message to the matching Handler with arg1 set to
 * mPosition, so the owner must keep mPosition current. The constructors look up no children; the
 * lookups happen in init, which the first setter that finds its view field null triggers.
 */
package com.zendavel.qvr.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qvr.R;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class ServerListItem extends RelativeLayout
{
	private TextView mTextViewServerName;
	private TextView mTextViewHostIp;
	private TextView mTextViewUserName;
	private View mServerMoreEdit;
	private RelativeLayout mRelativeLayoutServerMoreEdit;
	private QCL_Server mServerData;
	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;
	private ImageView mIconView;
	
	/**
	 * Row index copied into every click message's arg1; the owner sets it, since nothing in this
	 * class assigns it.
	 */
	public int mPosition;
	public ServerListItem(Context context)
	{
		super(context);
	}

	public ServerListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ServerListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The edit button and its wrapper layout share this listener, so a tap on either sends the
	 * same message.
	 */
	private QBU_OnSingleClickListener serverMoreEditEvent = new QBU_OnSingleClickListener(new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mServerMoreEditNotifyHandler != null)
			{
				Message msg = Message.obtain();
				if (msg != null)
				{
					msg.arg1 = mPosition;
					mServerMoreEditNotifyHandler.sendMessage(msg);
				}
			}
		}
	});
	
	private QBU_OnSingleClickListener onClickEvent = new QBU_OnSingleClickListener(new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mClickItemNotifyHandler != null)
			{
				Message msg = Message.obtain();
				if (msg != null)
				{
					msg.arg1 = mPosition;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	});
	
	/**
	 * Consumes the long click only when a handler received the message; with no handler it returns
	 * false and the event is not consumed.
	 */
	private OnLongClickListener onLongClickEvent = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if (mLongClickItemNotifyHandler != null)
			{
				Message msg = Message.obtain();
				if (msg != null)
				{
					msg.arg1 = mPosition;
					mLongClickItemNotifyHandler.sendMessage(msg);
					return true;
				}
			}
			return false;
		}
	};
	/**
	 * Looks up the child views and attaches the three listeners. The edit views are optional and
	 * get a listener only if the layout has them. Any setter whose view is still null calls this
	 * again, which re-attaches the listeners.
	 */
	private void init()
	{
		mTextViewServerName = (TextView) findViewById(R.id.textview_servername);
		mTextViewHostIp = (TextView) findViewById(R.id.textview_hostip);
		mTextViewUserName = (TextView) findViewById(R.id.textview_username);
		mServerMoreEdit = findViewById(R.id.button_ServerMoreEdit);
		mRelativeLayoutServerMoreEdit = (RelativeLayout)findViewById(R.id.relativeLayout_ServerMoreEdit);
		if (mServerMoreEdit != null)
			mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
		if (mRelativeLayoutServerMoreEdit != null)
			mRelativeLayoutServerMoreEdit.setOnClickListener(serverMoreEditEvent);
		this.setOnClickListener(onClickEvent);
		this.setOnLongClickListener(onLongClickEvent);
		mIconView = (ImageView)findViewById(R.id.img_serverlogin_server);
	}

	public void setServerName(String servername)
	{
		if (mTextViewServerName == null)
			init();
		mTextViewServerName.setText(servername);
		// Selected so the text view can run its marquee, if its layout enables one.
		mTextViewServerName.setSelected(true);
	}

	public void setServerHostIP(String serverhostip)
	{
		if (mTextViewHostIp == null)
			init();
		mTextViewHostIp.setText(serverhostip);
		mTextViewHostIp.setSelected(true);
	}

	public void setServerUsername(String serverusername)
	{
		if (mTextViewUserName == null)
			init();
		mTextViewUserName.setText(serverusername);
		mTextViewUserName.setSelected(true);
	}
	public void setUserNameViewVisibility(int visibility)
	{
		if (mTextViewUserName == null)
			init();
		
		mTextViewUserName.setVisibility(visibility);
		mTextViewUserName.setSelected(false);
	}
	
	/**
	 * Only stores the server; no text view is updated from it.
	 */
	public void setServerData(QCL_Server mServerData)
	{
		this.mServerData = mServerData;
	}
	
	public void showEditButton(boolean show)
	{
		if (mServerMoreEdit == null)
			init();
		if (show)
			mServerMoreEdit.setVisibility(View.VISIBLE);
		else
			mServerMoreEdit.setVisibility(View.INVISIBLE);
	}

	public QCL_Server getServerData()
	{
		return mServerData;
	}

	public void setServerMoreEditNotifyHandler(Handler serverMoreEditNotifyHandler)
	{
		mServerMoreEditNotifyHandler = serverMoreEditNotifyHandler;
	}
	
	public void setClickItemNotifyHandler(Handler clickHandler)
	{
		mClickItemNotifyHandler = clickHandler;
	}
	
	public void setLongClickItemNotifyHandler(Handler longClickHandler)
	{
		mLongClickItemNotifyHandler = longClickHandler;
	}
	
	/**
	 * Unlike the other setters this does not call init, so one of them must run first or mIconView
	 * is still null.
	 */
	public void setImageResource(int resid)
	{
		mIconView.setImageResource(resid);
	}
}
