/*
 * Static access to the location manager of the StartActivity given to init, for callers that hold
 * no activity reference.
 */
package jp.valdefen.enslingshot;

public class GPLocationHelper
{
    private static StartActivity activity;

    public static void init(StartActivity ac)
    {
        activity = ac;
    }

    public static boolean isGooglePlayServicesAvailable()
    {
        // Needs init to have run and mGPLocationManager to be set.
        return activity.mGPLocationManager.isGooglePlayServicesAvailable();
    }

    public static void requestLocationUpdates()
    {
        // Does nothing before init or while the manager is null.
        if( activity != null
         && activity.mGPLocationManager != null )
        {
            activity.mGPLocationManager.requestLocationUpdates();
        }
    }

    public static void removeLocationUpdates()
    {
        if( activity != null
         && activity.mGPLocationManager != null )
        {
            activity.mGPLocationManager.removeLocationUpdates();
        }
    }
}
