package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of delivering a broadcast: Android hands a receiver registered at run time the
 * Context it was registered on (ContextImpl.getOuterContext(): the activity, the service, the
 * application); Robolectric 4.18.1 hands it the sender's. Named in src/test/resources/robolectric.properties.
 */
@Implements(BroadcastReceiver.class)
public class RegisteredReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        super.onReceive(registeredOn(context), intent, abort);
    }

    private Context registeredOn(Context sender) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only the first registration of this receiver object counts: a receiver registered on
            // two contexts always gets the first one's, while Android hands each registration its
            // own context.
            if (wrapper.broadcastReceiver == real && wrapper.context != null) {
                try {
                    Method outer = wrapper.context.getClass().getDeclaredMethod("getOuterContext");
                    outer.setAccessible(true);
                    return (Context) outer.invoke(wrapper.context);
                } catch (NoSuchMethodException notContextImpl) {
                    return wrapper.context;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sender;
    }
}
