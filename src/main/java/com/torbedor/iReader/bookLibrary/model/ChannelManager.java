/*
 * A single shared instance builds and keeps the bookstore's channel layout as three lists, keyed
 * "my", "more" and "activity", from channel info that comes from the server, from local storage or
 * from a bundled asset file. requestChannels maps a preference string to a type id, discards the
 * current layout and rebuilds it from stored or asset info, then fetches server info. When the
 * reply arrives, mergeInfo reconciles it with the stored info, mergeChannels rebuilds the lists,
 * saveInfo persists the result, and a broadcast and the caller's callback follow. The instance
 * shares localInfo, currentInfo and channelMap across these calls. The localLoaded flag caches the
 * storage read until reset, and the merged flag tells saveInfo that a merge produced the info it
 * is given.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import channelstore.ChannelStorage;
import channelsync.ChannelStringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
   public static final String CHANNEL_MY = "channel_my";
   public static final String CHANNEL_MORE = "channel_more";
   public static final String CHANNEL_ACTIVITY = "channel_activity";
   /**
    * Preference type id chosen by getChannelId; it picks the asset file and the selected tab. It
    * changes only when requestChannels gets a non-empty string.
    */
   private String channelType;
   /**
    * Info read from storage, cached by loadLocalInfo until reset clears it.
    */
   private ChannelInfo localInfo;
   /**
    * The info whose channelJson getChannelJson returns: the merged info after a server reply, or
    * lazily the stored or asset info.
    */
   private ChannelInfo currentInfo;
   private static ChannelManager INSTANCE = new ChannelManager();
   /**
    * Set on every requestChannels call: true when the preference string is non-empty. saveInfo
    * uploads only while it is false.
    */
   public static boolean enabled = false;
   private Map<String, ArrayList<Channel>> channelMap;
   private ArrayList<Channel> nativeChannels = new ArrayList<>();
   private boolean localLoaded;
   /**
    * Set when mergeInfo returns a merged local info, and cleared by saveInfo once it starts the
    * upload.
    */
   private boolean merged;

   /**
    * Builds the three fallback native channels that getChannelMap uses for the "my" list. Each id
    * gets a URL on URL_BASE_PHP keyed by that id, but only when DebugConfig.env is 1, 2 or 3. For
    * any other env value, a channel keeps only its isNative flag.
    */
   private ChannelManager() {

      // Built-in native channels shown in "my" channels
      for (int i = 0; i < 3; i++) {
         Channel channel = new Channel();
         switch (i) {
            case 0:
               switch (DebugConfig.env) {
                  case 1:
                  case 2:
                  case 3:
                     channel.id = "MFZD06";
                     channel.name = "\u7537\u751f";
                     channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=" + channel.id;
                     break;
               }
               break;

            case 1:
               switch (DebugConfig.env) {
                  case 1:
                  case 2:
                  case 3:
                     channel.id = "MFZD05";
                     channel.name = "\u5973\u751f";
                     channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=" + channel.id;
                     break;
               }
               break;

            case 2:
               switch (DebugConfig.env) {
                  case 1:
                  case 2:
                  case 3:
                     channel.id = "MFZD03";
                     channel.name = "\u51fa\u7248";
                     channel.url = URL.URL_BASE_PHP + "/zybk/channel/index?key=" + channel.id;
                     break;
               }
               break;

         }
         channel.isNative = true;
         nativeChannels.add(channel);
      }

   }

   public static ChannelManager getInstance() {
      return INSTANCE;
   }

   /**
    * The fetch below runs even when the string is empty. Only the reset, the rebuild and the
    * broadcast depend on a non-empty string that maps to a known type id.
    */
   public void requestChannels(String string, final Runnable callback) {
      enabled = !TextUtils.isEmpty(string);
      if (enabled) {
         channelType = getChannelId(string);
         if (!TextUtils.isEmpty(channelType)) {
            // Clears the cached local info and the map first, so that getChannelMap re-reads
            // storage and rebuilds the lists for the new type.
            reset();
            getChannelMap();
            // The broadcast and the stored day of month only happen when Device.getNetworkType()
            // is not -1.
            if (Device.getNetworkType() != -1) {
               Intent intent = new Intent();
               intent.setAction("com.torbedor.iReader.dj.guidePreference");
               LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
               SPHelper.getInstance().setInt("key_to_store_day_of_month",
                       Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            }
         }
      }
      ChannelStringUtil.getInstance().fetch(new HttpEventListener2() {

         @Override
         public void onHttpEvent(HttpEvent event, int msgType, Object retObj) {
            // Only message type 5 carries the reply text. Any other event runs nothing here, and
            // the callback is not called.
            if (msgType == 5) {
               String text = (String) retObj;
               ChannelInfo serverInfo = ChannelStringUtil.getInstance().parseInfo(text);
               // Reuses the cached stored info, unless reset has cleared the cache since it was
               // read.
               localInfo = loadLocalInfo();
               ChannelInfo mergeInfo = mergeInfo(serverInfo, localInfo);
               currentInfo = mergeInfo;
               mergeChannels(mergeInfo);
               saveInfo(mergeInfo);
               // The store rebuilds its channels from the merged layout.
               LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(new Intent("com.torbedor.iReader.dj.guidePreference"));
               if (callback != null) {
                  callback.run();
               }

            }
         }
      }, string);
   }

   /**
    * Maps a preference string to a type id. For example, "&categories=1" gives "PR3001" when env
    * is 1, or "MF0005" when env is 2 or 3. Any string containing a comma gives "MF0031", and any
    * other string gives "".
    */
   private String getChannelId(String string) {
      String id = "";
      if (string.contains(",")) {
         switch (DebugConfig.env) {
            case 1:
               id = "MF0031";
               break;
            case 2:
            case 3:
               id = "MF0031";
               break;
         }
      } else {
         switch (string) {
            case "&categories=1":
               switch (DebugConfig.env) {
                  case 1:
                     id = "PR3001";
                     break;
                  case 2:
                  case 3:
                     id = "MF0005";
                     break;
               }
               break;
            case "&categories=2":
               switch (DebugConfig.env) {
                  case 1:
                     id = "PR3002";
                     break;
                  case 2:
                  case 3:
                     id = "MF0006";
                     break;
               }
               break;
         }
      }
      return id;
   }

   /**
    * Fragments held by the old channels are torn down before the map is dropped. The next
    * getChannelMap or loadLocalInfo call then rebuilds from storage.
    */
   public synchronized void reset() {
      localLoaded = false;
      localInfo = null;
      if (channelMap != null) {
         releaseFragments(channelMap.get(CHANNEL_MY));
         releaseFragments(channelMap.get(CHANNEL_MORE));
         releaseFragments(channelMap.get(CHANNEL_ACTIVITY));
      }
      channelMap = null;
   }

   /**
    * Runs each held fragment's lifecycle callbacks by hand, from detach through destroy, then
    * unlinks it from its channel. LoadPluginFragment instances are left attached, and their
    * channels keep the client.
    */
   private void releaseFragments(ArrayList<Channel> listChannels) {
      int size = listChannels == null ? 0 : listChannels.size();
      for (int i = 0; i < size; i++) {
         Channel channel = listChannels.get(i);

         FragmentClient client = channel.mFragmentClient;
         if (client != null) {
            if (client.getFragment() != null && client.getFragment() instanceof WebFragment) {
                // The web view's scroll-container listener is cleared before teardown, even for
                // fragments that are then destroyed.
                if (((WebFragment) client.getFragment()).getWebView() != null) {
                    ((WebFragment) client.getFragment()).getWebView().clearScrollContainersListener();
                }
             }
            if (client.getFragment() != null && !(client.getFragment() instanceof LoadPluginFragment)) {
               client.getFragment().onDetach();
               client.getFragment().onPause();
               client.getFragment().onStop();
               client.getFragment().onDestroyView();
               client.getFragment().onDestroy();
               channel.mFragmentClient = null;
            }
         }
      }
   }

   private ChannelInfo loadLocalInfo() {
      // Storage is read at most once per reset. A stored null stays cached as null, and callers
      // then fall back to the asset.
      if (!localLoaded) {
         localLoaded = true;
         localInfo = ChannelStorage.getInstance().getLocalInfo();
      }
      return localInfo;
   }

   /**
    * Builds the map lazily from stored info, or from the asset for the current type when nothing
    * is stored. If both are null, the map stays null or empty, and this method returns it that
    * way.
    */
   public synchronized Map<String, ArrayList<Channel>> getChannelMap() {
      if (channelMap == null) {
         localInfo = loadLocalInfo();
         if (localInfo == null) {
            localInfo = loadAssetInfo(channelType);
         }
         mergeChannels(localInfo);
      }
      // The built-in native channels stand in under CHANNEL_MY only when no layout gave one.
      if (channelMap != null && channelMap.get(CHANNEL_MY) == null) {
         channelMap.put(ChannelManager.CHANNEL_MY, nativeChannels);
      }
      return channelMap;
   }

   /**
    * Lazily picks stored or asset info the first time, and also builds the channel lists from it.
    */
   public synchronized String getChannelJson() {
      if (currentInfo == null) {
         ChannelInfo info = loadLocalInfo();
         if (info == null) {
            info = loadAssetInfo(channelType);
         }
         currentInfo = info;
         mergeChannels(info);
      }
      return currentInfo.channelJson;
   }

   /**
    * Turns info into the three lists. If "my" is empty, the first "more" channel is promoted to
    * it. Each activity channel is skipped when it is in the stored own-activity list or already in
    * "my"; otherwise it is placed by its position in channelJson. The stored own-activity channels
    * are then appended to "more" unless already there. List membership uses Channel equality.
    */
   private synchronized void mergeChannels(ChannelInfo parseInfo) {
      if (parseInfo != null) {
         String gson_myChannels = parseInfo.myJson;
         ArrayList<Channel> myChannels = ChannelStringUtil.parseChannels(gson_myChannels, 0);
         ArrayList<Channel> moreChannels = ChannelStringUtil.parseChannels(parseInfo.moreJson, 1);
         ArrayList<Channel> activityChannels = ChannelStringUtil.parseChannels(parseInfo.activityJson,
               2);
         ArrayList<Channel> localChannels = new ArrayList<Channel>();
         if (localInfo != null) {
            localChannels = ChannelStringUtil.parseChannels(localInfo.ownActivityJson,
                  2);
         }
         ArrayList<String> sortIds = ChannelStringUtil.parseIds(parseInfo.channelJson);
         if (myChannels.size() == 0 && moreChannels.size() > 0 && moreChannels.get(0) != null) {
            myChannels.add(0, moreChannels.get(0));
            moreChannels.remove(0);
         }
         for (int i = 0; i < activityChannels.size(); i++) {
            Channel channel = activityChannels.get(i);
            if (localChannels.contains(channel)) {
               continue;
            }
            if (myChannels.contains(channel)) {
               continue;
            }
            if (sortIds.contains(channel.id)) {
               channel.sortIndex = sortIds.indexOf(channel.id);
            }
            // The position is used only when it is a valid insert index. For example, with sort
            // ids [a, b, c] and one "my" channel, channel c gets sortIndex 2, and 1 >= 2 fails, so
            // c is appended.
            if (myChannels.size() >= channel.sortIndex && channel.sortIndex >= 0) {
               myChannels.add(channel.sortIndex, channel);
            } else {
               myChannels.add(channel);
            }
         }
         if (localChannels != null) {
            for (int i = 0; i < localChannels.size(); i++) {
               Channel channel = localChannels.get(i);
               if (!moreChannels.contains(channel)) {
                  moreChannels.add(channel);
               }
            }
         }

         if (channelMap == null) {
            channelMap = new ConcurrentHashMap<String, ArrayList<Channel>>();
         }

         channelMap.put(ChannelManager.CHANNEL_MY, myChannels);
         channelMap.put(ChannelManager.CHANNEL_MORE, moreChannels);
         channelMap.put(ChannelManager.CHANNEL_ACTIVITY, activityChannels);
      } else {
         if (channelMap != null) {
            channelMap.clear();
         }
      }
   }

   // Combines freshly fetched server info with the locally saved channel layout
   private ChannelInfo mergeInfo(ChannelInfo parseInfo, ChannelInfo localInfo) {
      if (parseInfo == null) {
         // A failed reply keeps the user's saved layout; the asset only stands in for none.
         return localInfo != null ? localInfo : loadAssetInfo(channelType);
      } else if (localInfo == null) {
         return parseInfo;
      } else {
         parseInfo.ownActivityJson = localInfo.ownActivityJson;
         // A fetch two hours old or more (CACHE_EXPIRE_SECONDS) is taken as the server sent it,
         // with only the stored own-activity list carried over.
         if (!isFresh(parseInfo.fetchTime)) {
            return parseInfo;
         }
         if ((parseInfo.updateTime != parseInfo.fetchTime || this.localInfo != null) && this.localInfo != null) {
            // When the server copy is at least as new and the user has no own activity channels
            // (empty or "[]"), the server layout wins outright.
            if (parseInfo.updateTime >= localInfo.updateTime) {
               if (TextUtils.isEmpty(this.localInfo.ownActivityJson) || this.localInfo.ownActivityJson.equals("[]")) {
                  return parseInfo;
               }
            }
            ArrayList<Channel> localActivityChannels = ChannelStringUtil.parseChannels(localInfo.ownActivityJson,
                  2);
            ArrayList<Channel> remoteActivityChannels = ChannelStringUtil.parseChannels(parseInfo.activityJson,
                  2);
            // Keeps only the user's own activity channels that the server still offers.
            localActivityChannels.retainAll(remoteActivityChannels);

            localInfo.activityJson = ChannelStringUtil.toJson(remoteActivityChannels, 2);
            localInfo.ownActivityJson = ChannelStringUtil.toJson(localActivityChannels, 2);

            ArrayList<Channel> localChannels = new ArrayList<Channel>();
            ArrayList<Channel> remoteChannels = new ArrayList<Channel>();
            ArrayList<Channel> localMyChannels = ChannelStringUtil.parseChannels(localInfo.myJson,
                  0);
            ArrayList<Channel> localMoreChannels = ChannelStringUtil.parseChannels(localInfo.moreJson,
                  1);
            ArrayList<Channel> remoteMyChannels = ChannelStringUtil.parseChannels(parseInfo.myJson, 0);
            ArrayList<Channel> remoteMoreChannels = ChannelStringUtil.parseChannels(parseInfo.moreJson,
                  1);
            // Example: stored my [A,B] and more [C]; server my [A] and more [C,D]. remoteChannels
            // becomes [D], plus the kept more [C], giving [D,C]. A stays in my and B is dropped,
            // because the server no longer lists it.
            localChannels.addAll(localMyChannels);
            localChannels.addAll(localMoreChannels);
            remoteChannels.addAll(remoteMyChannels);
            remoteChannels.addAll(remoteMoreChannels);
            localMyChannels.retainAll(remoteChannels);
            localMoreChannels.retainAll(remoteChannels);
            remoteChannels.removeAll(localChannels);
            remoteChannels.addAll(localMoreChannels);
            // Own activity channels not already in the new "more" list are appended to it.
            localActivityChannels.removeAll(remoteChannels);
            remoteChannels.addAll(localActivityChannels);

            ArrayList<String> sortIds = ChannelStringUtil.parseIds(parseInfo.channelJson);
            // Server activity channels that appear in channelJson are inserted into "my" at their
            // sort position. Those the user kept in own activity stay out of "my".
            for (int i = 0; i < remoteActivityChannels.size(); i++) {
               Channel channel = remoteActivityChannels.get(i);
               if (sortIds.contains(channel.id)) {
                  if (localActivityChannels.contains(channel)) {
                     continue;
                  }
                  channel.sortIndex = sortIds.indexOf(channel.id);
                  if (localMyChannels.size() >= channel.sortIndex && channel.sortIndex >= 0) {
                     localMyChannels.add(channel.sortIndex, channel);
                  } else {
                     localMyChannels.add(channel);
                  }
               }
            }
            // Channels present in both "my" lists take the server's isNative flag and URL,
            // matching by non-empty id.
            for (int i = 0; i < localMyChannels.size(); i++) {
               Channel localChannel = localMyChannels.get(i);
               if (localChannel == null) {
                  continue;
               }
               for (int k = 0; k < remoteMyChannels.size(); k++) {
                  if (!TextUtils.isEmpty(remoteMyChannels.get(k).id) && remoteMyChannels.get(k).id.equals(localChannel.id)) {
                     localChannel.isNative = remoteMyChannels.get(k).isNative;
                     localChannel.url = remoteMyChannels.get(k).url;
                  }
               }
            }
            localInfo.myJson = ChannelStringUtil.toJson(localMyChannels, 0);
            localInfo.moreJson = ChannelStringUtil.toJson(remoteChannels, 1);
            localInfo.channelJson = parseInfo.channelJson;
            localInfo.version = parseInfo.version;
            merged = true;
            return localInfo;
         } else {
            return parseInfo;
         }
      }

   }

   /**
    * Two hours, in seconds, matching the seconds-based fetchTime.
    */
   private static final long CACHE_EXPIRE_SECONDS = 2 * 60 * 60;

   /**
    * Uses the absolute difference, so a fetch time ahead of the clock counts as fresh too. For
    * example, a fetch 1000 seconds away gives 1000 < 7200, which is fresh.
    */
   private boolean isFresh(long fetchTime) {
      return Math.abs(fetchTime - System.currentTimeMillis() / 1000) < CACHE_EXPIRE_SECONDS;
   }

   public void saveInfo(ChannelInfo info) {
      if (info == null) {
         ChannelStorage.getInstance().clear(info);
      } else {
         // Upload needs the "my" list changed against the stored info, no stored info, or a
         // pending merge, and also enabled false. Info whose updateTime equals its fetchTime is
         // saved but not uploaded.
         if ((localInfo == null || !info.myJson.equals(localInfo.myJson) || merged) && !enabled) {
            if (info.updateTime == info.fetchTime) {
            } else {
               // Stamps the upload time in seconds, and clears merged so the same merge is not
               // uploaded twice.
               info.updateTime = System.currentTimeMillis() / 1000;
               merged = false;

               ChannelStringUtil.getInstance().upload(info, new HttpEventListener2() {
                  @Override
                  public void onHttpEvent(HttpEvent event, int msgType, Object retObj) {}
               });
            }
         }
         // Every non-null info is written to storage, whether or not it was uploaded.
         ChannelStorage.getInstance().save(info);
      }
   }

   /**
    * Selects the bundled file from the channel name of the type id. For example, "MF0006" maps to
    * "ch_female" and reads channel_female.txt. Unknown or empty types read channel.txt.
    */
   private ChannelInfo loadAssetInfo(String path) {
      String filename = "channel.txt";
      if (!TextUtils.isEmpty(path)) {
         switch (channelName(path)) {
            case "ch_male":
               filename = "channel_male.txt";
               break;
            case "ch_female":
               filename = "channel_female.txt";
               break;
            case "ch_cartoon":
               filename = "channel_cartoon.txt";
               break;
            case "ch_earclub":
               filename = "channel_voice.txt";
               break;
            case "ch_publish":
               filename = "channel_publish.txt";
               break;
            default:
               filename = "channel.txt";
         }
      }

      StringBuilder builder = new StringBuilder();
      AssetManager manager = APP.getAppContext().getAssets();
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(manager.open(filename)));
         String line = "";
         while ((line = reader.readLine()) != null) {
            // Lines are joined without separators.
            builder.append(line);
         }
      } catch (IOException e) {
         e.printStackTrace();
         // A failed read hands parseInfo an empty string rather than partial text.
         builder.delete(0, builder.length());
      }
      return ChannelStringUtil.getInstance().parseInfo(builder.toString().trim());
   }

   public void onNewChannel(String text) {}

   /**
    * Index in the "my" list of the current type's channel name, resolved through channelName.
    */
   public int getCurrentIndex() {
      return indexOfChannel(channelName(channelType));
   }

   /** The channel ("ch_*" id) of a reading-preference type id; other ids are returned as they are. */
   private static String channelName(String type) {
      if ("PR3001".equals(type) || "MF0005".equals(type)) {
         return "ch_male";
      }
      if ("PR3002".equals(type) || "MF0006".equals(type)) {
         return "ch_female";
      }
      return type;
   }

   /**
    * Returns the position of the channel with this id in the "my" list. It returns 0 when the id
    * is empty, when there is no map or "my" list, or when nothing matches, so a miss cannot be
    * told apart from the first tab.
    */
   public synchronized int indexOfChannel(String url) {
      checkReadClub(url);
      int ret = 0;
      if (TextUtils.isEmpty(url) || channelMap == null) {
         return ret;
      }
      ArrayList<Channel> list = channelMap.get(CHANNEL_MY);
      if (list != null) {
         int size = list.size();
         for (int i = 0; i < size; i++) {
            if (url.equals(list.get(i).id)) {
               return i;
            }
         }
      }
      return ret;
   }

   private void checkReadClub(String url) {
      if ("ch_readClub".equals(url)) {
      }
   }

}
