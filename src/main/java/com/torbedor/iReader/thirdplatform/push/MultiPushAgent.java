/*
 * Single-instance push agent that picks a concrete push channel from the name PushChannelManager
 * reports and forwards every call to it. Only the "youmeng" channel leads to a live agent, a
 * UmengPushChannel. With no agent, the forwarding methods do nothing and the getters return null,
 * 7 or false. enable2 creates or swaps the agent, so bindAlias, reportChannel and onAppStart2 take
 * effect only after it.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.PrivacyDialogHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import push.PushChannelManager;

/**
 *Description: MultiPushAgent  当前app支持集成多种推送，根据渠道不同，采取不同推送方式
 */
public class MultiPushAgent extends BasePushAgent
{
    private static final String TAG = "push_MulitiPushAgent";
    private BasePushAgent agent;

    private static MultiPushAgent instance = new MultiPushAgent();

    private MultiPushAgent()
    {

    }

    public static MultiPushAgent getInstance()
    {
        return instance;
    }

    //申请友盟推送
    @Override
    public void init(Context context)
    {
        // Unless PrivacyDialogHelper.shouldShowNetWarn() returns true, init does nothing at all.
        if(!PrivacyDialogHelper.shouldShowNetWarn())
            return;
        String channel = getName();
        LOG.I(TAG,"onApplicationCreate " + channel);
        if ("youmeng".equalsIgnoreCase(channel))
            new UmengPushChannel().init(context);
    }

    @Override
    public void enable2(Context context)
    {
        String channel = getName();
        LOG.I(TAG,"startPush " + channel);
        //已有推送渠道时，视为切换渠道
        boolean channelChanged = (agent != null);
        if (channelChanged)
        {
            //渠道没有改变
            if (channel.equalsIgnoreCase(agent.getName()))
                return;
            //新渠道不是友盟，关停老的
            if (!channel.equalsIgnoreCase("youmeng"))
            {
                // For a channel other than "youmeng", the old agent is disabled and reported but
                // stays assigned, since no new agent is created below.
                agent.disable2(context);
                agent.reportChannel(context);
            }
        }

        // A running "youmeng" agent with the same channel name has already returned above.
        // Switching to "youmeng" from another channel replaces the old agent without disabling it.
        if ("youmeng".equalsIgnoreCase(channel))
        {
            agent = new UmengPushChannel();
            agent.enable2(context);
            //渠道切换，上报切换渠道事件
            if(channelChanged)
                PushReporter.getInstance().reportChannelChange();
        }
    }

    @Override
    public void disable2(Context context)
    {
        if (agent != null)
            agent.disable2(context);
    }

    @Override
    public void reportChannel(Context context)
    {
        if (agent != null)
            agent.reportChannel(context);
    }


    @Override
    public void unbindAlias(Context context, String alias) {
    	if (agent != null ) {
    		try {
    			agent.unbindAlias(context,alias);
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
    	}
    }

    @Override
    public void bindAlias(Context context, String alias)
    {
        // Binding happens only once per agent: once isAliasSet reports true, later calls only log.
        if (agent != null && !agent.isAliasSet())
        {
            agent.bindAlias(context, alias);
            int id = agent.getId();
            String appKey = agent.getAppKey();
            String deviceID = Account.getInstance().getUserName();

            // The cid report needs a non-empty alias, app key and account user name; if any is
            // missing, the alias is still bound but nothing is reported.
            if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(deviceID))
                return;
            PushReporter.getInstance().reportCid(appKey,alias,id,deviceID);
        }
        else
            LOG.E(TAG,"setCid failed ===> mPushAgent == null || mPushAgent.isSetCidSuccess  " + alias);
    }

    @Override
    public void onAppStart2(Context context)
    {
        if (agent != null)
            agent.onAppStart2(context);
    }

    @Override
    public String getAppKey()
    {
        return agent != null ? agent.getAppKey() : null;
    }

    @Override
    public String getName()
    {
        String result;
        result = PushChannelManager.getInstance().getChannel();
        // An empty channel triggers one refresh and a second read; the result may still be empty
        // or null.
        if (TextUtils.isEmpty(result))
        {
            PushChannelManager.getInstance().refresh();
            result = PushChannelManager.getInstance().getChannel();
        }
        return result;
    }


    @Override
    public int getId()
    {
        return agent != null ? agent.getId() : 7;
    }

    @Override
    public boolean isAliasSet()
    {
        return agent != null && agent.isAliasSet();
    }

    /**
     * Only a UmengPushChannel agent is affected. The flag is stored as its alias-set state, so
     * turning it on makes bindAlias skip binding.
     */
    public void setNotificationEnabled(boolean isOpen){
        if(agent instanceof UmengPushChannel) {
            ((UmengPushChannel) agent).setAliasSet(isOpen);
        }
    }
}
