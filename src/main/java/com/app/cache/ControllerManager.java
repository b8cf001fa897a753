/*
 * Builds the whole SDK in its constructor. It loads SdkConfig, fills SdkState with mode and screen
 * data, then creates the service manager, input handler, device tracker, combo and d-pad mappers,
 * input queue thread, reflective injector, cursor and guide (window variants in VR mode), touch
 * simulation, back handler and driver checker, in that order. Input arrives two ways: game events
 * through dispatchInputEvent into InputEventHandler, and driver-service events through
 * ServiceCallback. Game listeners are called on the main thread through runOnUiThread. Remote
 * calls are made only while isServiceReady() holds, and release() and setPaused() hand teardown
 * and resume to tasks posted to the main looper.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.download.task.PushData;
import com.download.task.SdkConfig;
import com.download.task.ServiceController;
import com.download.task.ServiceFactory;

import java.util.List;

/**
 * The SDK's start: made by InstanceCache.getInstance(context), it creates and joins the parts
 * (service binding, input routing, devices, key combos, touch simulation, cursor, guides, exit
 * handling, driver check and the push client) and is the GamepadController a game uses.
 */
public class ControllerManager implements InputHandler {

    /** Service device list used as it is, with no merge or reorder. */
    static boolean legacyMode = false;
    /** When InfoActivity last closed; driver and game prompts wait a moment after it. */
    static long lastInfoClosedAt = 0;
    /** The guide shows once, on the game's first resume. */
    static boolean guideShown = false;

    /** What ServiceManager hands on from the driver service. */
    interface ClientCallback {
        void onAccEvents(AccEvent[] events);
        void onDevicesUpdated(BaseDevice[] devices);
        void onChannelConfigs(ChannelConfig[] configs);
        void onInputEvent(int type, int value);
        void onDeviceEvent(int type, int value, BaseDevice device);
        void onMessage(int code, String text);
        void onValues(int code, int[] values);
        void onDataReceived(Bundle data);
        void onTextReceived(String text);
        void onStringValue(String value, int code);
        void onEnabledChanged(boolean enabled);
        void onBitUpdates(BitUpdate[] updates);
        void onGyroEvents(GyroEvent[] events);
        int getClientState();
        void onPrimaryState(int state);
        void onPrimaryData(Bundle data);
        int getClientMode();
        void onServiceState(int state);
        void onStatusChanged(Bundle status);
        String getClientName();
        void onConfigChanged(Bundle config);
        String getClientTag();
        Bundle[] queryBundles(Bundle query);
        void onExtrasReceived(Bundle extras);
        boolean isClientEnabled();
        void onNotification(Bundle notification);
        boolean isClientActive();
        int[] getClientValues();
        boolean isClientReady();
        int getClientLevel();
        Bundle getClientBundle();
        void onConnectionResult(int result);
        void onNoServiceFound();
    }

    /** Optional hooks; nothing in the SDK installs them, callers check for null. */
    interface KeyHook {
        void onKey(BitUpdate update);
    }

    interface AnalogDevice {
        boolean hasAnalog();
    }

    interface AutoConnector {
        boolean isIdle();
        void stop();
    }

    interface CursorService {
        boolean isActive();
        void showCursor();
        void hideCursor();
    }

    interface CursorRequest {
        boolean hasPending();
        void cancelCreate();
        void cancelPrepare();
    }

    /** One device state change, delivered to the ControllerStateListener on the main thread. */
    final class DeviceStateEvent implements Runnable {
        private int order;
        private int status;
        private BaseDevice device;

        DeviceStateEvent(int order, int status, BaseDevice device) {
            this.order = order;
            this.status = status;
            this.device = device;
        }

        /**
         * Reads connectionListener when it runs, not when it is built, so the listener current at
         * delivery is the one called. dispatchEvent runs it on the main thread.
         */
        @Override
        public final void run() {
            if (connectionListener != null) {
                connectionListener.onControllerStateChanged(order, status, new ControllerDevice(device));
            }
        }
    }

    private Context context;
    /**
     * Starts as the same context; it is the one start() binds with and the key releaseService
     * removes from InstanceCache.
     */
    Context hostContext;
    /**
     * A main-looper handler, so everything posted, delayed or moved by runOnUiThread runs on the
     * main thread, whichever thread created the manager.
     */
    Handler taskHandler;
    EventState eventState;
    SdkState screenInfo;
    ServiceManager serviceManager;
    /**
     * Set only by a successful onConnectionResult and cleared by a failed one and by
     * releaseService. Non-null is one half of isServiceReady.
     */
    ServiceManager.RemoteStub remote;
    ServiceController serviceController;
    InputEventHandler inputHandler;
    DeviceListManager deviceTracker;
    CombKeyManager combKeyManager;
    DpadKeyMapper dpadKeyMapper;
    InputQueueThread inputQueue;
    InputInjector injector;
    CursorOverlay cursor;
    TouchSimManager touchSim;
    GuideOverlay guide;
    BackPressHandler backPressHandler;
    DriverChecker driverChecker;
    PackageValidator validator;
    ProxyController proxy;

    KeyHook keyListener;
    AnalogDevice analogDevice;
    AutoConnector autoConnector;
    CursorService cursorService;
    CursorRequest cursorRequest;

    private ControllerKeyListener controllerKeyListener;
    private StickListener stickListener;
    private ControllerStateListener connectionListener;
    private TouchFrameListener touchFrameListener;
    private ServiceReadyListener serviceReadyListener;
    private AccelListener accListener;
    private GyroListener gyroListener;

    /**
     * Starts true. dispatchInputEvent reads it, and the service reads it through getClientState
     * and isClientEnabled.
     */
    boolean enabled = true;
    boolean scanRequired = true;
    int inputMode;
    int previousSdkMode;
    int backKeyCode;
    int enterKeyCode;
    boolean forceKeyTranslation = false;
    boolean multiPlayerEnabled;
    /**
     * Stays 0 until a connection succeeds and getVersion answers.
     */
    int apiVersion = 0;
    /**
     * Set only by refreshUi, and reported to the service by isClientReady.
     */
    boolean uiReady = false;
    boolean firstPosition = false;
    boolean driverCheckDisabled;
    boolean touchSimDisabled;
    boolean backgroundMode;
    boolean useExitHint = false;
    /**
     * paused and released together define isStopped and isResumed, which are exact opposites.
     */
    private boolean paused = false;
    private boolean released = false;
    private boolean locked = false;
    private boolean visible = true;
    /**
     * True from bindService until a connection result arrives, no service is found, or connect
     * fails at once.
     */
    private boolean busy = false;
    private boolean interceptKeys = false;

    public ControllerManager(Context context) {
        this(true, true, context);
    }

    /**
     * @param touchSim false for an SDK screen, which needs no touch map
     * @param driverCheck false for an SDK screen, which shows no driver prompts
     */
    public ControllerManager(boolean touchSim, boolean driverCheck, Context context) {
        this.context = context;
        this.hostContext = context;
        this.touchSimDisabled = !touchSim;
        this.driverCheckDisabled = !driverCheck;
        // Any non-Activity context, such as the application context or a service, counts as
        // background.
        this.backgroundMode = !(context instanceof Activity);
        this.taskHandler = new Handler(Looper.getMainLooper());
        this.eventState = new EventState();
        SdkConfig config = SdkConfig.getInstance();
        config.load(context);
        this.inputMode = config.sdkMode;
        this.previousSdkMode = config.sdkMode;
        this.backKeyCode = config.backBtnKeyCode;
        this.enterKeyCode = config.enterKey;
        this.multiPlayerEnabled = config.supportMoreplayer;
        this.screenInfo = new SdkState();
        screenInfo.setPackageName(context.getPackageName());
        screenInfo.setSdkMode(inputMode);
        screenInfo.setVrMode(config.vrMode);
        screenInfo.setAutoGameGuide(config.autoGameGuide);
        screenInfo.setFullScreen(config.fullScreenMode);
        screenInfo.setEnable(enabled);
        // A VR headset shows no Toast: SELECT's exit hint is ExitHintActivity, one text per eye.
        this.useExitHint = config.vrMode;
        // Runs after screenInfo exists, since it writes density and screen size into it.
        updateScreenSize();

        // Created first among the parts, because its localValidator is read next and the later
        // parts reach it through this manager.
        this.serviceManager = new ServiceManager(context, new ServiceCallback(), this);
        this.validator = serviceManager.localValidator;
        this.serviceController = ServiceFactory.create(context);
        serviceController.setEnabled(true);
        this.inputHandler = new InputEventHandler(this);
        inputHandler.setEnabled(true);
        // Must exist before the default key map loads, because that load's device scan reaches it.
        this.deviceTracker = new DeviceListManager(this);
        deviceTracker.startKeymapSync();
        // Its thread scans the devices when the map is read, and the scan reaches deviceTracker.
        inputHandler.loadDefaultKeyMap();
        this.combKeyManager = new CombKeyManager(this);
        this.dpadKeyMapper = new DpadKeyMapper(this);
        this.inputQueue = new InputQueueThread(this);
        // The queue thread starts here and is stopped only in releaseService.
        inputQueue.start();
        this.injector = new ReflectInjector(this);
        injector.setContext(context);
        if (config.vrMode) {
            this.cursor = new WindowCursorImpl(this, 0.004f);
            this.guide = new TwoIconGuide(context, this, 0.004f);
        } else {
            this.cursor = new CursorOverlay(this);
            this.guide = new GuideOverlay(context, this);
        }
        this.proxy = new ProxyController(this);
        this.touchSim = new TouchSimManager(this);
        // Only an Activity gets a back handler; otherwise the field stays null and
        // getBackPressHandler returns null.
        if (context instanceof Activity) {
            this.backPressHandler = new BackPressHandler(this, (Activity) context);
        }
        this.driverChecker = new DriverChecker(context, this);
        // The lock and the mouse are applied last because setLocked and setMouseShown use
        // screenInfo, cursor and touchSim, all made above. remote is still null, so setLocked here
        // only records the lock locally.
        if (config.lockPlayer) {
            setLocked(true);
        }
        if (config.autoLoadMouse) {
            setMouseShown(true);
        }
    }

    /** Pixel size of the screen for touch simulation and the cursor. */
    private void updateScreenSize() {
        ScreenSize.updateScreenSize(context);
        screenInfo.setDensity(context.getResources().getDisplayMetrics().density);
        screenInfo.setMaxW(ScreenSize.screenWidth);
        screenInfo.setMaxH(ScreenSize.screenHeight);
    }

    /** The driver service's callbacks. */
    final class ServiceCallback implements ClientCallback {
        @Override
        public void onAccEvents(final AccEvent[] events) {
            // The listener is read once into a local, so the batch is delivered to the listener
            // that was set when it arrived. All events of a batch go out in one main-thread run.
            final AccelListener l = accListener;
            if (l != null && events != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AccEvent event : events) {
                            l.onControllerAccEvent(event.getPlayerOrder(), event);
                        }
                    }
                });
            }
        }

        @Override
        public void onDevicesUpdated(BaseDevice[] devices) {
            // The array is ignored; the tracker rebuilds its list and asks for a full refresh.
            deviceTracker.refreshDeviceList(true, null);
        }

        @Override
        public void onChannelConfigs(ChannelConfig[] configs) {
            // Service stick frames take the same path as local ones, with fromLocal false.
            sendSticks(false, configs);
        }

        @Override
        public void onInputEvent(int type, int value) {
        }

        @Override
        public void onDeviceEvent(int type, int value, BaseDevice device) {
            deviceTracker.refreshDeviceList(true, device);
        }

        @Override
        public void onMessage(int code, String text) {
        }

        @Override
        public void onValues(int code, int[] values) {
        }

        @Override
        public void onDataReceived(Bundle data) {
        }

        @Override
        public void onTextReceived(String text) {
        }

        @Override
        public void onStringValue(String value, int code) {
        }

        @Override
        public void onEnabledChanged(boolean isEnabled) {
        }

        @Override
        public void onBitUpdates(BitUpdate[] updates) {
            // Service keys take the same path as local keys, with no delay.
            sendKeys(false, updates, 0);
        }

        @Override
        public void onGyroEvents(final GyroEvent[] events) {
            final GyroListener l = gyroListener;
            if (l != null && events != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (GyroEvent event : events) {
                            l.onControllerGyroEvent(event.getPlayerOrder(), event);
                        }
                    }
                });
            }
        }

        @Override
        public int getClientState() {
            return enabled ? 1 : 0;
        }

        @Override
        public void onPrimaryState(int state) {
        }

        @Override
        public void onPrimaryData(Bundle data) {
        }

        @Override
        public int getClientMode() {
            return inputMode;
        }

        @Override
        public void onServiceState(int state) {
            if (connectionListener != null) {
                connectionListener.onBluetoothStateChanged(state);
            }
        }

        @Override
        public void onStatusChanged(Bundle status) {
        }

        @Override
        public String getClientName() {
            return context.getPackageName();
        }

        @Override
        public void onConfigChanged(Bundle config) {
        }

        @Override
        public String getClientTag() {
            return null;
        }

        @Override
        public Bundle[] queryBundles(Bundle query) {
            return null;
        }

        @Override
        public void onExtrasReceived(Bundle extras) {
        }

        @Override
        public boolean isClientEnabled() {
            return enabled;
        }

        @Override
        public void onNotification(Bundle notification) {
        }

        @Override
        public boolean isClientActive() {
            // Active means neither paused nor released.
            return isResumed();
        }

        @Override
        public int[] getClientValues() {
            return null;
        }

        @Override
        public boolean isClientReady() {
            return uiReady;
        }

        @Override
        public int getClientLevel() {
            return 99;
        }

        @Override
        public Bundle getClientBundle() {
            // Hands the service a copy of the screen bundle, not screenInfo itself.
            return screenInfo.copyBundle();
        }

        @Override
        public void onConnectionResult(int result) {
            // Result 1 is success. The binder stub is taken and its version read; a
            // RemoteException leaves apiVersion unchanged. Devices are then refreshed, and when
            // autoConnGuide is set and no device is connected the connect prompt opens. Any other
            // result clears remote, so isServiceReady turns false. Either way busy is cleared and
            // the ready listener hears the outcome.
            busy = false;
            boolean ok = result == 1;
            if (ok) {
                remote = serviceManager.getBinderStub();
                try {
                    apiVersion = remote.getVersion();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                deviceTracker.refreshDeviceList(true, null);
                if (SdkConfig.getInstance().autoConnGuide && !deviceTracker.hasConnectedDevices()) {
                    driverChecker.showConnectPrompt(ControllerManager.this, null);
                }
            } else {
                remote = null;
            }
            if (serviceReadyListener != null) {
                serviceReadyListener.onControllerServiceReady(ok);
            }
        }

        @Override
        public void onNoServiceFound() {
            // With no service, the driver checker decides which prompt, if any, to show.
            busy = false;
            if (driverChecker != null) {
                driverChecker.checkDriverState();
            }
        }
    }

    // ---- GamepadController / InputHandler ----

    @Override
    public ControllerDevice getController(int id) throws ControllerException {
        // Throws both when the tracker has nothing for the player and when its wrapper holds no
        // device, so a caller never gets an empty ControllerDevice.
        ControllerDevice device = deviceTracker.getDeviceForPlayer(id);
        if (device == null || device.getDevice() == null) {
            throw new ControllerException("no controller for player " + id);
        }
        return device;
    }

    @Override
    public void release() {
        // released is set before ReleaseTask runs, so isStopped, isResumed and resumeService
        // already treat the manager as gone.
        released = true;
        post(new ReleaseTask(this));
    }

    @Override
    public void setKeyListener(ControllerKeyListener l) {
        controllerKeyListener = l;
    }

    @Override
    public void setMotionListener(StickListener l) {
        stickListener = l;
    }

    @Override
    public void setConnectionListener(ControllerStateListener l) {
        connectionListener = l;
    }

    @Override
    public void setStateListener(TouchFrameListener l) {
        touchFrameListener = l;
    }

    @Override
    public void setServiceReadyListener(ServiceReadyListener l) {
        serviceReadyListener = l;
    }

    public void setAccListener(AccelListener l) {
        accListener = l;
    }

    public void setGyroListener(GyroListener l) {
        gyroListener = l;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // The local flag, screen state, input handler and cursor visibility always change; the
        // service is told only when it is ready.
        enabled = isEnabled;
        screenInfo.setEnable(isEnabled);
        inputHandler.setEnabled(isEnabled);
        if (touchSim != null) {
            touchSim.setCursorVisible(isEnabled);
        }
        if (isServiceReady()) {
            try {
                remote.setEnabled(isEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    final boolean isEnabled() {
        return enabled;
    }

    public void start() throws ControllerException {
        bindService(hostContext);
    }

    @Override
    public boolean bindService(Context ctx) throws ControllerException {
        if (ctx == null) {
            throw new ControllerException("context is null");
        }
        // busy is raised before connecting. Here it drops only on an immediate failure; otherwise
        // the connection callbacks clear it. ctx is only checked for null and is not passed on.
        busy = true;
        boolean res = serviceManager.connect(null);
        if (!res) {
            busy = false;
        }
        return res;
    }

    @Override
    public boolean connect(Context ctx, boolean isFullScreen) {
        screenInfo.setFullScreen(isFullScreen);
        // The driver checker is consulted first when it reports the controller unusable, but
        // binding is still attempted. A ControllerException becomes false.
        if (driverChecker != null && !driverChecker.canUseController()) {
            driverChecker.checkDriverState();
        }
        try {
            return bindService(ctx);
        } catch (ControllerException e) {
            return false;
        }
    }

    @Override
    public boolean dispatchInputEvent(InputEvent event) {
        // A false return lets the activity hand the event to the framework.
        if (event == null || paused || !enabled) {
            return false;
        }
        return inputHandler.handleExternalEvent(event);
    }

    @Override
    public void setPaused(boolean isPaused) {
        // Pausing dismisses driver dialogs. Resuming posts ResumeTask, so resumeService runs after
        // the caller returns, not inside it.
        paused = isPaused;
        if (isPaused) {
            if (driverChecker != null) {
                driverChecker.dismissDialogs();
            }
        } else {
            post(new ResumeTask(this));
        }
    }

    @Override
    public boolean isReady() {
        return isServiceReady();
    }

    @Override
    public ControllerStatus getSdkStatus() {
        // The d-pad mapper doubles as the ControllerStatus handed to games.
        return dpadKeyMapper;
    }

    @Override
    public void setDebugMode(boolean isDebugInfo) {
        Logger.debugEnabled = isDebugInfo;
        if (isServiceReady()) {
            try {
                remote.setDebug(isDebugInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        visible = isVisible;
        if (touchSim != null) {
            touchSim.setCursorVisible(isVisible);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setMouseShown(boolean shown) {
        if (shown) {
            // When touch simulation drives the cursor and showCursor() succeeds, nothing more
            // happens. Otherwise, if the overlay is not ready, the default bitmap is decoded once
            // and the overlay is removed and recreated, so two are never present. showCursor() is
            // only called when touch simulation is driving the cursor.
            if ((!touchSimDrivesCursor() || !touchSim.showCursor()) && !cursor.isReady()) {
                if (!cursor.hasImage()) {
                    cursor.setBitmap(StoragePaths.decodeBitmap(Base64.decode(TouchSimManager.DEFAULT_CURSOR, Base64.DEFAULT)));
                }
                cursor.removeCursor();
                cursor.createCursor();
            }
        } else if (touchSim != null && touchSim.isCursorShown()) {
            touchSim.hideCursor();
        } else if (cursor.isReady()) {
            cursor.removeCursor();
        }
    }

    @Override
    public boolean isMouseShown() {
        // Reflects only the overlay, so a cursor shown by touch simulation reads as false.
        return cursor.isReady();
    }

    @Override
    public void setTouchEnabled(boolean isTouch) {
        if (touchSim != null) {
            touchSim.setEnabled(isTouch);
        }
    }

    @Override
    public boolean isTouchEnabled() throws ControllerException {
        if (touchSim == null) {
            throw new ControllerException("no touch simulation");
        }
        return touchSim.isEnabled();
    }

    @Override
    public void setLocked(boolean isLocked) {
        locked = isLocked;
        screenInfo.setLockPlayer(isLocked);
        if (isServiceReady()) {
            try {
                remote.lockProfile(isLocked, context.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void moveCursor(int x, int y) {
        // Moves the overlay, then records the same position through setCursorPosition.
        cursor.moveTo(x, y);
        cursor.setCursorPosition(x, y, false);
    }

    @Override
    public boolean setSecondaryEnabled(boolean isEnabled) {
        inputHandler.setExtraMode(isEnabled);
        return true;
    }

    @Override
    public void setSticky(boolean isSticky) {
        combKeyManager.setEnabledAll(isSticky);
    }

    /** Used by MoreGamesView to set the pointer mode. */
    public ProxyController getService() {
        return proxy;
    }

    // ---- context and threads ----

    Context getContext() {
        return context;
    }

    Context getHostContext() {
        return hostContext;
    }

    void post(Runnable r) {
        taskHandler.post(r);
    }

    void postDelayed(Runnable r, long delay) {
        taskHandler.postDelayed(r, delay);
    }

    void runOnUiThread(Runnable r) {
        // On the main thread the task runs inline before this returns; from any other thread it is
        // queued. Callers therefore cannot rely on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            taskHandler.post(r);
        }
    }

    void runOnReady(Runnable r) {
        runOnUiThread(r);
    }

    // ---- state ----

    boolean isConnected() {
        // Connected means a primary unit exists and the manager still holds units; the binder stub
        // is checked separately by isServiceReady.
        return serviceManager != null && serviceManager.primaryUnit != null && serviceManager.hasUnits();
    }

    boolean isServiceReady() {
        return remote != null && isConnected();
    }

    boolean isBusy() {
        return busy;
    }

    boolean isLocked() {
        return locked;
    }

    boolean isStopped() {
        return released || paused;
    }

    boolean isResumed() {
        return !paused && !released;
    }

    boolean isPromptBlocked() {
        // Prompts wait while InfoActivity is open and for 1000 ms after it closed. For example, a
        // prompt 600 ms after closing is blocked, while one at 1200 ms is allowed.
        return InfoActivity.active || System.currentTimeMillis() - lastInfoClosedAt < 1000;
    }

    boolean isTouchSimDisabled() {
        return touchSimDisabled;
    }

    /** Touch simulation with a touch map is on: it shows the cursor and gives it sticks and keys. */
    private boolean touchSimDrivesCursor() {
        // Needs touch simulation to exist, not be disabled for this screen, and be switched on.
        return touchSim != null && !touchSimDisabled && touchSim.isEnabled();
    }

    boolean isInterceptEnabled() {
        return interceptKeys;
    }

    void setInterceptKeys(boolean intercept) {
        interceptKeys = intercept;
    }

    /** An injected SDK event is delivered as usual; nothing takes it over. */
    boolean interceptEvent(InputEvent event) {
        return false;
    }

    void setSdkMode(int mode) {
        inputMode = mode;
        screenInfo.setSdkMode(mode);
    }

    // ---- input ----

    void sendCommand(StickCommand command) {
        if (isServiceReady()) {
            try {
                remote.sendConfig(command.copyBundle());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Key updates from a local device (fromLocal) or from the driver service. A press goes on at
     * once and takes back a release still queued for that key; a release goes through the input
     * queue.
     */
    void sendKeys(boolean fromLocal, BitUpdate[] updates, int delay) {
        if (updates == null) {
            return;
        }
        for (BitUpdate update : updates) {
            if (update == null) {
                continue;
            }
            // EventState records every update, even ones the cursor then takes, so it holds key
            // states the game never sees.
            eventState.updateBit(update);
            // The cursor gets keys only when its overlay is ready and touch simulation is not
            // driving it; a key it accepts goes no further.
            if (cursor.isReady() && !touchSimDrivesCursor() && cursor.onKey(update)) {
                continue;
            }
            if (update.getAction() == KeyEvent.ACTION_DOWN) {
                // For example, if player 1's A release is still queued when A is pressed again,
                // removeEvent(1, A) drops it, and the press goes straight to CombKeyManager.
                inputQueue.removeEvent(update.getPlayerOrder(), update.getKeyCode());
                combKeyManager.handleEvent(update);
            } else {
                inputQueue.enqueue(update.getPlayerOrder(), update.getKeyCode());
            }
        }
    }

    void dispatchUpdates(BitUpdate[] updates) {
        for (BitUpdate update : updates) {
            combKeyManager.handleEvent(update);
        }
    }

    /** The last step of a key: the d-pad translation when on, else the game's key listener. */
    void dispatchBitUpdate(final BitUpdate update) {
        // When the d-pad mapper is connected and translates the key, the translated KeyEvent is
        // injected and the game's listener is not called.
        if (consumeKey(update)) {
            return;
        }
        // The listener is read once, so the posted run calls the one set when the key arrived.
        final ControllerKeyListener l = controllerKeyListener;
        if (l == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (update.getAction() == KeyEvent.ACTION_DOWN) {
                    l.onControllerKeyDown(update.getPlayerOrder(), update.getKeyCode(), update);
                } else {
                    l.onControllerKeyUp(update.getPlayerOrder(), update.getKeyCode(), update);
                }
            }
        });
    }

    void sendBitUpdate(BitUpdate update) {
        sendKeys(true, new BitUpdate[] { update }, 0);
    }

    boolean consumeKey(BitUpdate update) {
        // A null translation means the key has no d-pad mapping and goes to the listener.
        if (dpadKeyMapper.isConnected()) {
            KeyEvent key = dpadKeyMapper.translateKey(update);
            if (key != null) {
                injector.send(key, 0);
                return true;
            }
        }
        return false;
    }

    /** SDK keys of its own: none besides what the cursor and touch simulation take. */
    boolean handleKeyEvent(int keyCode, int player) {
        return false;
    }

    void sendSticks(boolean fromLocal, ChannelConfig[] configs) {
        if (configs == null) {
            return;
        }
        for (final ChannelConfig config : configs) {
            if (config == null) {
                continue;
            }
            // Each frame is stored per player in EventState before anything else sees it.
            eventState.setConfig(config.getPlayerOrder(), config);
            // Frames drive the overlay only when it is ready and touch simulation is not driving
            // it; the listeners still get the frame either way.
            if (cursor.isReady() && !touchSimDrivesCursor()) {
                cursor.onStickMotion(config);
            }
            final StickListener l = stickListener;
            final TouchFrameListener t = touchFrameListener;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        // Axes 0/1 feed the left stick and 2/3 the right, in ChannelConfig's
                        // standard layout.
                        l.onLeftStickChanged(config.getPlayerOrder(), config.getAxis(0), config.getAxis(1));
                        l.onRightStickChanged(config.getPlayerOrder(), config.getAxis(2), config.getAxis(3));
                    }
                    if (t != null) {
                        t.onTouchFrame(config.getPlayerOrder(), config);
                    }
                }
            });
        }
    }

    boolean dispatchAnalog(ChannelConfig config) {
        sendSticks(true, new ChannelConfig[] { config });
        // Reports whether a stick listener is set, not whether anything handled the frame.
        return stickListener != null;
    }

    void sendTouchEvent(TouchEvent event) {
        if (isServiceReady()) {
            // The touch event is nested under "touch" in a command bundle. When the service is not
            // ready the event is dropped.
            StickCommand command = new StickCommand(30);
            command.getBundle().putBundle("touch", event.copyBundle());
            sendCommand(command);
        }
    }

    void dispatchKeyEvent(BitUpdate update, int delay) {
        // obtainKeyEvent gives the event device id 65535, which BitUpdate marks as the SDK's own,
        // so it is recognised when it comes back in.
        injector.send(BitUpdate.obtainKeyEvent(update.getAction(), update.getKeyCode()), delay);
    }

    void sendInputEvent(InputEvent event, int delay) {
        injector.send(event, delay);
    }


    // ---- devices ----

    /** A local device came or went: the store keeps it while connected, and listeners hear of a change. */
    void addDevice(BaseDevice device) {
        // The list is walked from the end so that removing matches does not skip entries; every
        // entry with this address is removed.
        DeviceStore store = DeviceStore.getInstance();
        List devices = store.getDevices();
        boolean stored = false;
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(((BaseDevice) devices.get(i)).getAddress(), device.getAddress())) {
                stored = true;
                devices.remove(i);
            }
        }
        // Nothing changes when the stored state already matches: present and connected, or absent
        // and disconnected. Otherwise a connected device is appended, a disconnected one stays
        // removed, the store is updated and the tracker refreshes.
        if (stored == (device.getStatus() == 1)) {
            return;
        }
        if (device.getStatus() == 1) {
            devices.add(device);
        }
        store.updateDevices(devices);
        deviceTracker.refreshDeviceList(true, device);
    }

    void dispatchEvent(DeviceStateEvent event) {
        runOnUiThread(event);
    }

    void refreshUi() {
        uiReady = true;
    }

    /** Told whether any device is connected; nothing here depends on it. */
    void updateDeviceFlag(boolean hasConnected) {
    }

    void releasePlayer(int order) {
        if (isServiceReady()) {
            try {
                // Frees the player slot in the service; when the service is not ready nothing
                // happens.
                remote.removeSlot(order);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- cursor ----

    int getCursorMoveStep() {
        return 20;
    }

    void onCursorStateChanged(boolean ready, int speed) {
        screenInfo.setMouseShow(ready);
    }

    void setCursorMode(boolean on) {
        screenInfo.setMouseShow(on);
    }

    ScreenListener getScreenListener() {
        return cursor;
    }

    BackPressHandler getBackPressHandler() {
        return backPressHandler;
    }

    // ---- driver ----

    void connectController(Context ctx, Bundle extras) {
        // Opens the launch intent of the service package with any extras; if none is found nothing
        // happens.
        Intent intent = ServiceManager.findLaunchIntent(ctx, "com.nibiru.service");
        if (intent != null) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            ctx.startActivity(intent);
        }
    }

    void requestDriverApk(String md5) {
        PushData data = new PushData();
        // The PushData carries only this id and the md5 to the service controller.
        data.id = -255;
        data.md5File = md5;
        serviceController.setData(data);
    }

    PushData getPendingGame() {
        return serviceController.getData();
    }

    // ---- lifecycle ----

    void releaseService() {
        // The service is unbound and remote cleared first, so no later step reaches the binder.
        // Then the queue thread, combos, touch simulation, device listener, injector, cursor,
        // guide and dialogs are shut down, and last this manager's InstanceCache entry is removed
        // by hostContext.
        serviceManager.unbindAll();
        serviceController.release();
        remote = null;
        inputQueue.stopRunning();
        combKeyManager.release();
        if (touchSim != null) {
            touchSim.release();
        }
        if (inputHandler.deviceListener != null) {
            inputHandler.deviceListener.release();
        }
        injector.stop();
        cursor.destroy();
        guide.hide();
        driverChecker.dismissDialogs();
        InstanceCache.removeInstance(hostContext);
    }

    void resumeService() {
        // Does nothing after release, since ReleaseTask may follow a resume that was already
        // posted.
        if (released) {
            return;
        }
        if (touchSim != null) {
            touchSim.reattachHost(this, false);
            touchSim.refreshConfig();
        }
        driverChecker.checkDriverState();
        // guideShown is static and takes show()'s result, so the guide appears once per process. A
        // show that fails is tried again on the next resume.
        if (!guideShown && SdkConfig.getInstance().autoGameGuide && GuideOverlay.hasGuideAsset(context)) {
            guideShown = guide.show("nibiru_guide");
        }
        // The device scan is posted, so it runs after this resume work finishes.
        post(new DeviceScanTask(this));
    }
}
