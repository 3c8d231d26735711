/*
 * Reads the advertising id from Google Play services by binding to its identifier service and
 * talking to the returned binder with hand-built parcels. fetchAdvertisingId first requires the
 * vending package to be installed. It then binds, blocks until AdvertisingServiceConnection hands
 * over the binder through its one-slot queue, runs the transactions and unbinds. Every failure
 * after the main-thread check comes back as null, not as an exception.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue

object AdvertisingIdClient {
    const val LOG_TAG = "a"
    const val GMS_PACKAGE = "com.google.android.gms"
    const val ADS_ID_ACTION = "$GMS_PACKAGE.ads.identifier.service.START"
    const val ADS_ID_DESCRIPTOR = "$GMS_PACKAGE.ads.identifier.internal.IAdvertisingIdService"
    const val VENDING_PACKAGE = "com.android.vending"

    class AdvertisingIdInfo(val id: String)

    /**
     * Hands the binder from the binding callback to the thread waiting in fetchAdvertisingId. The
     * queue holds at most one binder, and bound records that a caller has already started waiting
     * on this instance.
     */
    class AdvertisingServiceConnection : ServiceConnection {
        val queue = LinkedBlockingQueue<IBinder>(1)
        var bound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                queue.put(service)
            } catch (e: InterruptedException) { }
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    @JvmStatic
    fun fetchAdvertisingId(context: Context?): AdvertisingIdInfo? {
        context ?: return null
        // This check sits outside the try, so a call on the main thread throws
        // IllegalStateException to the caller instead of returning null. The take below would
        // otherwise block the thread that binding callbacks are delivered on.
        check(!(Looper.myLooper() == Looper.getMainLooper())) {
            "Cannot be called from the main thread"
        }

        // check vending is exist.
        try {
            context.packageManager.getPackageInfo(VENDING_PACKAGE, 0)
        } catch (e: Exception) {
            Log.e("NTracker.$LOG_TAG", "$VENDING_PACKAGE is not exist. ${e.message}")
            return null
        }

        val connection = AdvertisingServiceConnection()
        val intent = Intent(ADS_ID_ACTION).apply {
            `package` = GMS_PACKAGE
        }

        try {
            // When bindService returns false nothing was bound, so null comes back without
            // unbinding. Once it returns true, the inner finally unbinds on every path.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    if (connection.bound) {
                        throw IllegalStateException()
                    }
                    connection.bound = true
                    // take blocks with no timeout until onServiceConnected delivers the binder.
                    val binder = connection.queue.take()
                    var adId = ""

                    // call IAdvertisingIdService.getId()
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()

                    try {
                        // The interface token must name the service descriptor ahead of any
                        // arguments. readException turns an exception reported by the service into
                        // a local one, which ends in null.
                        data.writeInterfaceToken(ADS_ID_DESCRIPTOR)
                        binder.transact(1, data, reply, 0)
                        reply.readException()
                        adId = reply.readString().toString()
                    } finally {
                        // Recycling in finally returns both parcels to the pool even when transact
                        // or a read throws.
                        reply.recycle()
                        data.recycle()
                    }

                    // an all-zero ad id is returned as an empty string("").
                    if (adId == "00000000-0000-0000-0000-000000000000") {
                        adId = ""
                    } else {

                        // otherwise the id is read once more with the same transaction.
                        val data2 = Parcel.obtain()
                        val reply2 = Parcel.obtain()

                        try {
                            data2.writeInterfaceToken(ADS_ID_DESCRIPTOR)
                            binder.transact(1, data2, reply2, 0)
                            reply2.readException()
                            adId = reply2.readString().toString()
                        } finally {
                            reply2.recycle()
                            data2.recycle()
                        }
                    }

                    // -- call IAdvertisingIdService.isLimitAdTrackingEnabled(), the result is not used
                    val data3 = Parcel.obtain()
                    val reply3 = Parcel.obtain()

                    try {
                        data3.writeInterfaceToken(ADS_ID_DESCRIPTOR)
                        data3.writeInt(1)
                        binder.transact(2, data3, reply3, 0)
                        reply3.readException()
                        reply3.readInt()
                    } finally {
                        reply3.recycle()
                        data3.recycle()
                    }

                    return AdvertisingIdInfo(adId)
                } finally {
                    context.unbindService(connection)
                }
            } else {
                return null
            }
        } catch (ex: Exception) {
            // Any exception from binding, the transactions or unbinding becomes null for the
            // caller.
            return null
        }
    }
}
