/*
 * Tracks device location through LocationManager. updateLocation, run on construction and by
 * refresh, checks which of the network and GPS providers are enabled, registers this object for
 * updates and caches the last known fix with its coordinates. The network provider is tried first,
 * and GPS only when no fix is cached. Listener callbacks become messages on the supplied Handler:
 * a text string in msg.obj and, for provider events, an empty PROVIDER_STATUS_CHANGED message. The
 * getters return the cached coordinates.
 */
package com.galvetia.bizmob.plugin.project.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

class GpsLocationService extends Service implements LocationListener {

     /**
      * Used only to obtain the LocationManager in updateLocation.
      */
     private final Context context;

     boolean gpsEnabled = false;
     boolean networkEnabled = false;
     /**
      * Set to true once an updateLocation call finds either provider enabled.
      */
     boolean providerEnabled = false;
     protected LocationManager locationManager;
     /**
      * Stays 0.0 until a last known fix is read.
      */
     double latitude;
     double longitude;
     /**
      * Kept across calls: when the network provider is off, a fix from an earlier call stays and
      * the GPS branch is skipped.
      */
     Location lastLocation;
     /**
      * Every listener method posts to it, so it must not be null.
      */
     private Handler handler;

     /**
      * The lookup runs at once, so the caller needs location permission first; a SecurityException
      * is caught inside updateLocation and only printed.
      */
     public GpsLocationService(Context context, Handler handler) {
          super();
          this.context = context;
          this.handler = handler;
          updateLocation();
     }

     @Override
     public IBinder onBind(Intent intent) {
          // Returning null means the service cannot be bound.
          return null;
     }

     public void refresh(){
          updateLocation();
     }

     /**
      * Returns the cached fix, which may be left from an earlier call or be null; exceptions are
      * caught, so the earlier state remains.
      */
     public Location updateLocation(){

          try {
               locationManager = (LocationManager) context
                         .getSystemService(LOCATION_SERVICE);

               // getting GPS status
               gpsEnabled = locationManager
                         .isProviderEnabled(LocationManager.GPS_PROVIDER);

               // getting network status
               networkEnabled = locationManager
                         .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

               // With both providers off, providerEnabled keeps whatever value an earlier call left.
               if (!gpsEnabled && !networkEnabled) {
                    // no network provider is enabled
               } else {
                    this.providerEnabled = true;

                    // First get location from Network Provider
                    if (networkEnabled) {
                         // Asks for updates at most once a minute (1000 * 60 ms) and after 10 m of
                         // movement; calling again with the same listener replaces its earlier
                         // request.
                         locationManager.requestLocationUpdates(
                                   LocationManager.NETWORK_PROVIDER,
                                   1000 * 60,
                                   10, this);
                         Log.d("Network", "Network");
                         if (locationManager != null) {
                              // Null when the provider has no stored fix, which lets the GPS block
                              // below run.
                              lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                              if (lastLocation != null) {
                                   latitude = lastLocation.getLatitude();
                                   longitude = lastLocation.getLongitude();
                              }
                         }

                    }


                    // if GPS Enabled get lat/long using GPS Services
                    if (gpsEnabled && lastLocation == null ) {
                         // Reached only when no fix is cached, so a network fix takes precedence
                         // over GPS.
                         locationManager.requestLocationUpdates(
                                   LocationManager.GPS_PROVIDER,
                                   1000 * 60,
                                   10, this);
                         Log.d("GPS Enabled", "GPS Enabled");
                         if (locationManager != null) {
                              lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                              if (lastLocation != null) {
                                   latitude = lastLocation.getLatitude();
                                   longitude = lastLocation.getLongitude();
                              }
                         }
                    }
               }
          } catch (Exception e) {
               e.printStackTrace();
          }

          return lastLocation;
     }

     public double getLatitude()
     {
          // The cached Location wins over the field; with no fix the result is 0.0 or the last
          // value read.
          if (lastLocation != null) {
               latitude = lastLocation.getLatitude();
          }

          // return latitude
          return latitude;
     }

     public double getLongitude()
     {
          if (lastLocation != null) {
               longitude = lastLocation.getLongitude();
          }

          // return longitude
          return longitude;
     }

     public boolean isLocationAvailable(){
          // Reflects provider state as of the last updateLocation call, not the current state.
          return providerEnabled;
     }

     @Override
     public void onLocationChanged(Location location) {
          // New fixes are only reported as text; lastLocation and the coordinates are not updated
          // here.
          if (location == null ) return;

          double lat = location.getLatitude();
          double longit = location.getLongitude();
          // isFromMockProvider exists only from API 18, hence the version check.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
               sendToHandler("onLocationChanged is - \nLat: " + lat + "\nLong: " + longit + " provider:" + location.getProvider() +" mock:" + location.isFromMockProvider());
          } else {
               sendToHandler("onLocationChanged is - \nLat: " + lat
                       + "\nLong: " + longit + " provider:"
                       + location.getProvider());
          }
     }

     @Override
     public void onProviderDisabled(String provider) {
          // The status message is queued before the text message, so the handler sees it first.
          handler.sendEmptyMessage(LocationPlugin.PROVIDER_STATUS_CHANGED);
          sendToHandler("onProviderDisabled " + provider);
     }

     @Override
     public void onProviderEnabled(String provider) {
          handler.sendEmptyMessage(LocationPlugin.PROVIDER_STATUS_CHANGED);
          sendToHandler("onProviderEnabled " + provider);
     }

     @Override
     public void onStatusChanged(String provider, int status, Bundle extras) {
          handler.sendEmptyMessage(LocationPlugin.PROVIDER_STATUS_CHANGED);
          sendToHandler("onStatusChanged " + provider + " : " + status + ":");
     }

     private void sendToHandler(String message){
          // The pooled Message is bound to this handler, its what stays 0, and the text travels in
          // obj.
          Message msg = handler.obtainMessage();
          msg.obj = new String(message);
          handler.sendMessage(msg);

     }
}
