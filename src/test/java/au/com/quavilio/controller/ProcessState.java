package au.com.quavilio.controller;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs every test in one class loader, so the state the app keeps in statics for the
 * life of its process is cleared before each test, as a new process would start.
 */
final class ProcessState {
    static void reset() {
        ControllerDiagnostics.close();
        ReflectionHelpers.setStaticField(ControllerDiagnostics.class, "incidentCapture", null);
        ReflectionHelpers.setStaticField(ControllerDiagnostics.class, "incidentPending", false);
        ReflectionHelpers.setStaticField(FleetRuntime.class, "instance", null);
        ReflectionHelpers.setStaticField(FleetRuntime.class, "recoveryStage", "reading saved Fleet state");
        ReflectionHelpers.setStaticField(FleetRuntime.class, "recoveryFailure", "");
        ReflectionHelpers.setStaticField(Store.class, "administratorSaveUnconfirmed", false);
        ReflectionHelpers.setStaticField(Store.class, "resetSaveUnconfirmed", false);
        ReflectionHelpers.setStaticField(CaptureRecovery.class, "revokedInProcess", false);
        ReflectionHelpers.setStaticField(CaptureRecovery.class, "revocationSaveFailed", false);
        Object requests = ReflectionHelpers.getStaticField(CaptureRecovery.class, "requests");
        ReflectionHelpers.setField(requests, "ticket", null);
        ReflectionHelpers.setStaticField(DeviceLogs.class, "history", null);
        ReflectionHelpers.setStaticField(ScreenShareService.class, "current", null);
        ScreenShareService.ready = false;
        RemoteControlService.active = null;
        HeartbeatService.connectionFailure = "";
    }
}
