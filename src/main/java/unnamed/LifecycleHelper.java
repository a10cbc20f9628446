/*
 * Connects a plain Activity to lifecycle tracking. dispatchLifecycleEvent moves the activity's
 * registry to the event's target state. installLifecycleDispatcher adds the report fragment once,
 * and on API 29 and later also registers activity callbacks.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

public abstract class LifecycleHelper
{
    public static void dispatchLifecycleEvent(Activity activity, LifecycleEvent state)
    {
        // A null event fails here with NullPointerException, before the activity is looked at.
        state.getClass();
        // The event is silently dropped when the activity is not a Provider or when provide()
        // returns null.
        if (activity instanceof Provider)
        {
            LifecycleRegistry registry = ((Provider)activity).provide();
            if (registry != null)
            {
                registry.checkThread("handleLifecycleEvent");
                registry.moveTo(state.targetState());
            }
        }
    }

    public static void installLifecycleDispatcher(Activity activity)
    {
        // This runs on every call, so calling it twice on API 29 or later registers two callback
        // objects.
        if (Build.VERSION.SDK_INT >= 29)
            activity.registerActivityLifecycleCallbacks(new LifecycleReportFragment.LifecycleCallbacks());
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup stops a second report fragment from being added to the same activity.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null)
        {
            fragmentManager.beginTransaction().add(new LifecycleReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // The commit is carried out now, so a later lookup by the tag finds the fragment at
            // once.
            fragmentManager.executePendingTransactions();
        }
    }
}
