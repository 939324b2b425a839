/*
 * Hosts a set of pluggable components that are described in an XML resource and builds them when
 * the service is created. onCreate opens the network and screen managers, registers a
 * package-local command receiver, then instantiates each enabled component by reflection and runs
 * its create, upgrade and optional start steps. A shared map carries the objects each component
 * publishes to the components created after it. Other code starts components through broadcasts
 * handled by CmdsReceiver, or binds to one through onBind, which picks a component by the name
 * extra. onDestroy unregisters the receiver, closes the managers and destroys every component
 * still in the map.
 */
package com.dalvato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig.TServiceComponentClass;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.NetworkManager.NetworkEventListener;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.service.impl.ScreenSaverManager.ScreenSaverEventListener;
import com.dalvato.tools.LowPriorityThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceFactory extends Service implements IServiceManager
{
    /**
     * Public broadcast actions. ACTION_MANAGER_STARTED answers a start request and is sent whether
     * or not the component was already running. The other two are sent from handleCommand and
     * onDestroy.
     */
    public static final String ACTION_MANAGER_STARTED = "com.dalvato.app.service.mobilebackup.manager.started";
    public static final String ACTION_SERVICE_STARTED = "com.dalvato.app.service.mobilebackup.service.started";
    public static final String ACTION_SERVICE_STOPPED = "com.dalvato.app.service.mobilebackup.service.stopped";

    private static final String EXTRA_SERVICE_NAME = "serviceName";
    private static final String EXTRA_SERVICE_PARAM = "serviceParam";
    private static final String TAG = "ServiceFactory - ";
    /**
     * The prefix is built from ServiceFactory itself, not a subclass, so every subclass listens
     * for the same actions, for example
     * "com.dalvato.service.ServiceFactory.mobilebackup.ACTION_START_SERVICE".
     */
    private static final String ACTION_PREFIX = ServiceFactory.class.getName() + ".mobilebackup.";
    private static final String ACTION_START_SERVICE = ACTION_PREFIX + "ACTION_START_SERVICE";
    private static final String ACTION_START_ALL_SERVICES = ACTION_PREFIX + "ACTION_START_ALL_SERVICES";

    private CmdsReceiver mCmdsReceiver;
    private NetworkManager mNetworkManager;
    private ScreenSaverManager mScreenSaverManager;
    private Map<String, IServiceComponent> mServiceComponents;
    /**
     * Created while the service is constructed, so posted runnables run on the service's main
     * thread. That is where onCreate and onBind also call components.
     */
    private Handler mHandler = new Handler();

    /**
     * Receives the two start actions registered in registerReceiver and turns them into component
     * onStart calls.
     */
    public class CmdsReceiver extends BroadcastReceiver
    {
        public CmdsReceiver() {}

        public void onReceive(final Context a_Context, final Intent a_Intent)
        {
            // The work moves to a worker thread so that onReceive returns at once, while each
            // onStart call is posted back to mHandler.
            new LowPriorityThread() {
                public void run() {
                    if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_SERVICE)) {
                        final String serviceName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
                        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG + "start component serviceName " + serviceName);
                        if(serviceName != null) {
                            // The receiver is registered before the map is filled, but registered
                            // receivers are delivered on the main thread, so this lookup only runs
                            // after onCreate has returned.
                            final IServiceComponent component = mServiceComponents.get(serviceName);
                            if(component == null) {
                                if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "start component serviceName not found" + serviceName);
                            }
                            else {
                                if(!component.isStarted()) {
                                    if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "start component " + component.getClass().getName());
                                    // The optional parameter bundle from startService is passed to
                                    // onStart. It is null when the caller gave no bundle.
                                    mHandler.post(
                                            new Runnable() {
                                                public void run() {
                                                    component.onStart(a_Intent.getBundleExtra(EXTRA_SERVICE_PARAM));
                                                }
                                            }
                                            );
                                }
                                // Sent even when the component was already started, and it echoes
                                // the caller's bundle so that listeners can tell which request it
                                // answers.
                                sendBroadcast( new Intent(ACTION_MANAGER_STARTED).putExtra(EXTRA_SERVICE_PARAM, a_Intent.getBundleExtra(EXTRA_SERVICE_PARAM)));
                            }
                        }
                    }
                    else if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_ALL_SERVICES)) {
                        // Only enabled components built in onCreate are in the map. Those not yet
                        // started get onStart(null), because this action carries no per-component
                        // parameters.
                        for(final IServiceComponent component : mServiceComponents.values()) {
                            if(!component.isStarted()) {
                                if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "start component " + component.getClass().getName());
                                mHandler.post(
                                        new Runnable() {
                                            public void run() {
                                                component.onStart(null);
                                            }
                                        }
                                        );
                            }
                            // This broadcast is inside the loop, so it is sent once per component.
                            // With three components, three ACTION_MANAGER_STARTED intents go out.
                            sendBroadcast( new Intent(ACTION_MANAGER_STARTED).putExtra(EXTRA_SERVICE_PARAM, a_Intent.getBundleExtra(EXTRA_SERVICE_PARAM)));
                        }
                    }
                }
            }.start();
        }
    }


    /************************************************
     *
     * UTILS METHOD
     *
     ************************************************/

    /**
     * Not use activity context, but use a_Context
     * @param a_Context
     */
    public static void startAllServices(Context a_Context)
    {
        // setPackage limits delivery to receivers in this app, which is where CmdsReceiver lives.
        a_Context.sendBroadcast(
                new Intent(ACTION_START_ALL_SERVICES).setPackage(a_Context.getPackageName()));
    }

    /**
     * Not use activity context, but use a_Context
     * @param a_Context
     * @param a_ServiceName
     * @param a_Params
     */
    public static void startService(Context a_Context, String a_ServiceName, Bundle a_Params)
    {
        // a_ServiceName must match a name from the XML config. An unknown name is only logged by
        // the receiver, and no ACTION_MANAGER_STARTED is sent for it.
        Intent intent = new Intent(ACTION_START_SERVICE).putExtra(EXTRA_SERVICE_NAME, a_ServiceName).putExtra(EXTRA_SERVICE_PARAM, a_Params);
        intent.setPackage(a_Context.getPackageName());
        a_Context.sendBroadcast(
                intent);
    }

    /**
     * Binds explicitly to the given subclass. The name extra is what onBind reads to choose a
     * component, and BIND_AUTO_CREATE creates the service, running onCreate, if it is not alive
     * yet.
     */
    public static boolean bindService(Context a_Context, Class<? extends ServiceFactory> specificServiveFactory, String a_ServiceName, ServiceConnection conn)
    {
        Intent bindService = new Intent(a_Context, specificServiveFactory).putExtra(EXTRA_SERVICE_NAME, a_ServiceName);
        return a_Context.bindService(bindService, conn, Context.BIND_AUTO_CREATE);
    }

    /************************************************
     *
     * IServiceManager IMPL
     *
     ************************************************/

    @Override
    public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener)
    {
        // The manager is null after onDestroy, so registrations that arrive afterwards are
        // ignored.
        if(mNetworkManager != null) mNetworkManager.registerEventListener(a_NetworkEventListener);
    }


    @Override
    public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener) {
        // The null check lets components unregister in their own onDestroy, which runs after this
        // manager has been closed and set to null.
        if(mNetworkManager != null) mNetworkManager.unregisterEventListener(a_NetworkEventListener);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void registerScreenSaverEventListener(ScreenSaverEventListener a_ScreenSaverEventListener)
    {
        // The same null guard as the network listener, because mScreenSaverManager is also cleared
        // in onDestroy.
        if(mScreenSaverManager != null) mScreenSaverManager.registerEventListener(a_ScreenSaverEventListener);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void unregisterScreenSaverEventListener(ScreenSaverEventListener a_ScreenSaverEventListener) {
        if(mScreenSaverManager != null) mScreenSaverManager.unregisterEventListener(a_ScreenSaverEventListener);
    }

    @Override
    public Context getContext()
    {
        // Components receive the service itself as their context, through the IServiceManager
        // passed to onCreate.
        return this;
    }


    /************************************************
     *
     * PRIVATE METHOD
     *
     ************************************************/


    private List<TServiceComponentClass> loadConfig()
    {
        // A new parser is used on each call, so the XML resource is read again every time. The
        // list comes back in document order.
        ServiceParserConfig serverConfig = new ServiceParserConfig();
        serverConfig.loadAndParse(getResources());
        return serverConfig.getServiceComponents();
    }

    /**
     * Returns -1 when the package info can't be read. That is the same value used as the default
     * for the stored code in onCreate.
     */
    public static int getVersionCode(Context a_Context)
    {
        int version = -1;
        PackageManager pm = a_Context.getPackageManager();
        try {
            PackageInfo packInfo = pm.getPackageInfo(a_Context.getPackageName(), 0);
            if (packInfo != null) {
                version = packInfo.versionCode;
            }
        } catch (Exception e) {
            Log.e("MOBILEBACKUP_SRV", TAG + "getVersionCode", e);
        }
        return version;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "onCreate");

        // Compare the stored version code with the installed one to detect an upgrade
        SharedPreferences pref = getContext().getSharedPreferences("coreservice", Context.MODE_PRIVATE);
        // -1 means no version has been stored yet. On a first run with installed code 7, each
        // component gets onUpgrade(-1, 7).
        int iVersionCodeOld = pref.getInt("versionCode", -1);
        int iVersionCodeNew = getVersionCode(this);
        mServiceComponents = new HashMap<String, IServiceComponent>();
        // Both managers are opened before any component is created, so a component can register
        // listeners from its own onCreate through this IServiceManager.
        mNetworkManager = new NetworkManager(this);
        mScreenSaverManager = new ScreenSaverManager(this);
        mNetworkManager.open();
        mScreenSaverManager.open();
        registerReceiver();

        List<TServiceComponentClass> serviceComponentsParam = loadConfig();

        // Filled as components are created. Each component sees only the objects published by
        // components before it in config order, and a later object with the same name replaces the
        // earlier one.
        Map<String, ShareObject> shareObjects = new HashMap<String, ShareObject>();

        if(serviceComponentsParam != null && serviceComponentsParam.size() > 0) {
            for(TServiceComponentClass componentParam: serviceComponentsParam) {
                if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "newComponent - onCreate, name = " + componentParam._name + ", enable = " + componentParam._enable + ", class = " + componentParam._class + ", autostart = " + componentParam._autoStart + ", parameters = " + componentParam._parameters);
                // Disabled entries are never instantiated or added to the map, so starting or
                // binding them by name finds nothing.
                if(componentParam._enable == false) {
                    if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "component disable, name = " + componentParam._name);
                    continue;
                }

                // Returns null when the class can't be loaded or has no accessible no-argument
                // constructor. That case goes to the error branch below.
                IServiceComponent component = newServiceComponent(componentParam._class);
                if(component != null) {
                    component.onCreate(this, componentParam._parameters, shareObjects);
                    // Runs after onCreate and before any start. For example, a stored code of 12
                    // and an installed code of 13 calls onUpgrade(12, 13) on each enabled
                    // component.
                    if (iVersionCodeOld != iVersionCodeNew) {
                    	component.onUpgrade(iVersionCodeOld, iVersionCodeNew);
                    }
                    // Auto-started components are started here on the main thread with no
                    // parameters, so start broadcasts later find them already started.
                    if(componentParam._autoStart == true) component.onStart(null);
                    ShareObject shareObject =  component.getShareObject();
                    // Only an object with both a name and a payload is shared.
                    if(shareObject != null && shareObject.getName() != null && shareObject.getShareObject() != null)
                        shareObjects.put(shareObject.getName(), shareObject);

                    // Keyed by the config name, which start requests and onBind look up. A
                    // duplicate name replaces the earlier entry.
                    mServiceComponents.put(componentParam._name, component);
                }
                else {
                    Log.e("MOBILEBACKUP_SRV", TAG + "newComponent - impossible to create component be sure that a default constructor exist in " + componentParam._name);
                }
            }
            // Store the current version code once all components have been upgraded
            if (iVersionCodeOld != iVersionCodeNew) {
            	// The new code is written only after the whole loop has run. If creation fails
            	// partway through, the old code stays and the upgrade runs again on the next
            	// creation.
            	SharedPreferences.Editor edit = pref.edit();
                edit.putInt("versionCode", iVersionCodeNew);
                edit.commit();
            }
        }
        else {
            // An empty or unreadable config leaves the service with no components, so it stops
            // itself, and no version code is stored.
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "onDestroy");

        // The receiver goes first so that no new start commands arrive while components are being
        // torn down.
        unregisterReceiver();
        // The managers are closed and cleared before the components are destroyed. Unregister
        // calls made from a component's onDestroy then hit the null checks and do nothing.
        mNetworkManager.close();
        mNetworkManager = null;
        mScreenSaverManager.close();
        mScreenSaverManager = null;
        if(mServiceComponents != null) {
            for(IServiceComponent component : mServiceComponents.values()) {
                component.onDestroy();
            }
            mServiceComponents.clear();
        }
        // Sent only after every component has received onDestroy.
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
        super.onDestroy();
    }

    /**
     * Legacy start callback, kept so that older platforms that call onStart also reach
     * handleCommand.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent a_Intent, int a_StartId)
    {
        handleCommand(a_Intent);
    }

    @Override
    public int onStartCommand(Intent a_Intent, int a_Flags, int a_StartId)
    {
        handleCommand(a_Intent);
        // With START_STICKY the system recreates the service after killing it and may redeliver a
        // null intent. handleCommand does not read the intent, so null is harmless.
        return START_STICKY;
    }

    /**
     * Starting the service only announces ACTION_SERVICE_STARTED. Components are started by
     * auto-start or by the command broadcasts, not by the start intent.
     */
    private void handleCommand(Intent a_Intent)
    {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "handleCommand, service started" );
        sendBroadcast( new Intent(ACTION_SERVICE_STARTED));
    }

    /**
     * register all broadcast receiver for take action according message send
     */
    private void registerReceiver()
    {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "registerReceiver, " + ACTION_START_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_START_SERVICE);
        filter.addAction(ACTION_START_ALL_SERVICES);

        // The receiver instance is created once and reused, so unregisterReceiver always removes
        // the same object that was registered.
        if(mCmdsReceiver == null) {
            mCmdsReceiver = new CmdsReceiver();
        }
        // From API 33 the receiver is registered as not exported, so only this app can send it
        // commands. RECEIVER_NOT_EXPORTED does not exist on older levels.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mCmdsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(mCmdsReceiver, filter);
        }
    }

    /**
     * unregister all broadcast receiver for take action according message send
     */
    private void unregisterReceiver()
    {
        unregisterReceiver(mCmdsReceiver);
    }


    /************************************************
     *
     * STATIC REEL PUBLIC METHOD
     *
     ************************************************/
    public static IServiceComponent newServiceComponent(String a_Class)
    {
        // Uses the public no-argument constructor through Class.newInstance. The three caught
        // failures return null and are logged only in debug builds, while a class that does not
        // implement IServiceComponent throws ClassCastException out of this method.
        IServiceComponent serviceComponent = null;
        try {
            serviceComponent = (IServiceComponent)Class.forName(a_Class).newInstance();
        }
        catch (IllegalAccessException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "IllegalAccessException : ", ex);
        }
        catch (InstantiationException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "InstantiationException : ", ex);
        }
        catch (ClassNotFoundException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "ClassNotFoundException : ", ex);
        }
        return serviceComponent ;
    }

    /**
     * Same reflection pattern as newServiceComponent, cast to IDatabaseProviderComponent. The
     * checked failures give null.
     */
    public static IDatabaseProviderComponent newDatabaseProviderComponent(String a_Class)
    {
    	IDatabaseProviderComponent databaseComponent = null;
        try {
            databaseComponent = (IDatabaseProviderComponent)Class.forName(a_Class).newInstance();
        }
        catch (IllegalAccessException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "IllegalAccessException : ", ex);
        }
        catch (InstantiationException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "InstantiationException : ", ex);
        }
        catch (ClassNotFoundException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "ClassNotFoundException : ", ex);
        }
        return databaseComponent;
    }

    /**
     * Same reflection pattern, cast to IDatabaseComponent. The checked failures give null.
     */
    public static IDatabaseComponent newDatabaseComponent(String a_Class)
    {
        IDatabaseComponent databaseComponent = null;
        try {
            databaseComponent = (IDatabaseComponent)Class.forName(a_Class).newInstance();
        }
        catch (IllegalAccessException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "IllegalAccessException : ", ex);
        }
        catch (InstantiationException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "InstantiationException : ", ex);
        }
        catch (ClassNotFoundException ex) {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "ClassNotFoundException : ", ex);
        }
        return databaseComponent;
    }

    @Override
    public IBinder onBind(Intent a_Intent)
    {
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "onBind, intent = " + a_Intent);

        IBinder binder = null;
        if (mServiceComponents != null) {
            String componentName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG + "onBind component serviceName " + componentName);
            //Try to auto find the binder by searching the first valide componente
            if(componentName == null) {
                // With no name, the first component that returns a binder wins. HashMap iteration
                // order, not config order, decides which component is asked first.
                for(IServiceComponent component : mServiceComponents.values()) {
                    binder = component.onBind(a_Intent);
                    if(binder != null) {
                        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "onBind with component " + component.getClass().getName());
                        return binder;
                    }
                }
            }
            //Find the binder from the componentName
            else {
                // An unknown name falls through and null is returned, so the caller's connection
                // gets no binder.
                IServiceComponent component = mServiceComponents.get(componentName);
                if(component == null) {
                    if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "onBind component serviceName not found" + componentName);
                }
                else {
                    if(component.isStarted() == false) {
                        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "start component " + component.getClass().getName());
                        // A bound component is started first if needed, synchronously on the main
                        // thread, with the bundle from the bind intent. bindService sets no
                        // bundle, so this is usually null.
                        component.onStart(a_Intent.getBundleExtra(EXTRA_SERVICE_PARAM));
                    }
                    binder = component.onBind(a_Intent);
                }
            }
        }
        return binder;

    }

}
