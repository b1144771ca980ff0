/*
 * Process-wide handler for uncaught exceptions that writes every crash report through CrashLog and
 * then decides how the process ends. init() installs the single instance, records the log
 * directory, and, unless asynchronous, keeps the previous default handler to chain to. A repeat
 * crash from a thread with the same name as the last one goes straight to that handler, or kills
 * the process. Threads registered through wrapIgnoreThread() are only logged. A crash in a process
 * other than the main one stops the background services and kills the process. In the main
 * process, exit cleanup runs before the chained handler. The static report methods use the
 * instance, so getInstance() and init() must come first.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.AppCleaner;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.service.AbsGrayService;
import com.torbedor.nocket.service.NocketService;

import io.yunba.android.core.YunBaService;

import java.util.ArrayList;
import java.util.List;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler      defaultHandler;	
	private Context                              context;
	@SuppressLint("StaticFieldLeak")
	private static CrashHandler                  instance;
	private List<Long>                                ignoredThreadIds = new ArrayList<>();
	private String                               lastThreadName  = null;
	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
		
	}
	
	/** 获取CrashHandler实例 ,单例模式*/
	public static CrashHandler getInstance() {
		// Creates the instance lazily. The second check inside the lock keeps two racing threads
		// from each creating one.
		if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
		return instance;
	}

	public void init(Context ctx, boolean isAsync) {
		context = ctx;
		// With isAsync set, defaultHandler stays null, so a main-process crash is only logged and
		// the handler returns without cleanup.
		if (!isAsync) { // 异步处理，忽略重定义默认handler
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		CrashLog.logDir = PATH.getLogDir();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The first crash is always logged. A later one from a thread with the same name skips
		// logging and every other step below.
		if (isSameCrashThread(thread)) {
			// 同线程重复crash,交由默认handler处理或直接kill进程
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            return;
		}
        reportCrash(ex);
        // Ignored threads are checked after logging, so their crashes are still recorded.
        if (thread != null && ignoredThreadIds.contains(thread.getId())) {
            // 该thread被忽略，不再继续处理
            return;
        }
        
        // 判断是否为主进程，非主进程停止相关服务并结束进程
        boolean isMainProcess = true;
		try {
			ActivityManager manager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
			String pkgName = IreaderApplication.getInstance().getPackageName();
			int pid = android.os.Process.myPid();
			isMainProcess = true;
			// The process counts as non-main only when this pid's entry has a name other than the
			// package name. If the lookup throws, it stays true.
			for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
				if (runningAppProcess.pid == pid && !runningAppProcess.processName.equals(pkgName)) {
					isMainProcess = false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!isMainProcess) {
			try {
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), YunBaService.class));
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));


				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
				IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NocketService.class));
				// Some services are stopped only on the API levels checked here.
				if (android.os.Build.VERSION.SDK_INT > 18) {
					IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AbsGrayService.AbsGrayInnerService.class));
				}
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// 交由默认的handler处理
        if (isMainProcess && defaultHandler != null) {
        	try {
				// Failures here are swallowed so the cleanup steps below still run before
				// chaining.
				AppState.setExitType(1);
			} catch (Throwable e) {
			}
			BookTaskManager.onExit();
			BEvent.exit(1); // crash退出行为日志记录
			PluginManager.onCrash(context);
			AppCleaner.clean(context);
        	defaultHandler.uncaughtException(thread, ex);
        }
	}
	
	/**
	 * 抛出主动crash
	 * @param cause 原因
	 * @param e 异常
	 */
	public static void throwCustomCrash(String cause, Throwable e) {
		// Only writes a report under the given message, with e as the cause; nothing is thrown. An
		// empty cause is replaced by a fixed label.
		if (TextUtils.isEmpty(cause)) cause = "DEBUGt_CRASH";
    	Throwable ex = new Throwable(cause, e);
    	instance.reportCrash(ex);
    }

    public static void throwCustomCrash(Throwable e) {
        throwCustomCrash("DEBUGt_CRASH",e);
    }

	public static void throwNativeCrash(Throwable ex) {
		instance.reportCrash(ex);
	}
	
	private void reportCrash(Throwable ex) {
		if (ex == null) return;
		try {
		   CrashLog.writeCrash(context, ex);
		} catch (final Exception e) {
	       e.printStackTrace();
	    }
	}
	
	/**
	 * 包装忽略Crash的线程
	 * @param thread
	 */
	public void wrapIgnoreThread(Thread thread) {
		if (thread == null) return;
		
        // Also installs this handler on the thread itself, so the thread's crashes reach
        // uncaughtException(), which stops after logging them.
        ignoredThreadIds.add(thread.getId());
        thread.setUncaughtExceptionHandler(CrashHandler.this);
	}
	
	/**
	 * 防止多次同线程异常
	 * @param thread 
	 * @return true 同线程,否则false
	 */
	private synchronized boolean isSameCrashThread(Thread thread) {
		// Compares names, not thread ids, so any later thread with the same name counts as a
		// repeat. Synchronized so concurrent crashes read and update lastThreadName one at a time.
		if (lastThreadName != null && lastThreadName.equals(thread.getName())) return true;
		
		lastThreadName = thread.getName();
		return false;
	}

}
