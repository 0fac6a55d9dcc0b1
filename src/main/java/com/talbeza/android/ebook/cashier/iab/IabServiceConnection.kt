package com.talbeza.android.ebook.cashier.iab

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.talbeza.android.ebook.common.BaseException
import com.android.vending.billing.IInAppBillingService
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class IabServiceConnection private constructor() : ServiceConnection {

    /**
     * Written by the binding callbacks and read by executor threads spinning in serviceSync;
     * volatile lets those threads see the change.
     */
    @Volatile
    var serviceOpt: IInAppBillingService? = null

    val connected
        get() = !(serviceOpt == null)

    // Busy-waits until the billing service has been bound.
    val serviceSync get() = run { while (!connected) {}; serviceOpt!! }

    /**
     * After a disconnect, serviceSync waits again until onServiceConnected sets a new service.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        serviceOpt = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        serviceOpt = IInAppBillingService.Stub.asInterface(binder)
    }

    /**
     * Represents a type which may not always be ready for interactions.
     *
     * A {@link ServiceCallback} will receive a call when {@code service} is guaranteed to be created
     * and bound.
     */
    interface ServiceCallback {

        /**
         * Called when [service] is ready for interaction.
         *
         * This method may be executed in a separate thread determined by the implementation of
         * {@link IabServiceConnection#runOnServiceAvailable}.
         */
        fun onServiceAvailable(service: IInAppBillingService)
    }

    /**
     * Schedules {@code code} to be executed when in-app billing service is ready for access.
     *
     * @param code a block returning no value to be executed when in-app billing service is ready for
     *     access.
     */
    fun runOnServiceAvailable(code: (IInAppBillingService) -> Unit): Unit =
        runOnServiceAvailable(object : ServiceCallback {
            // Adapts the lambda to ServiceCallback; it then runs on a new single-thread executor,
            // so the wait for binding never blocks the caller.
            override fun onServiceAvailable(service: IInAppBillingService) = code(service)
        })

    /**
     * Schedules {@code callback} to be executed when in-app billing service is ready for access on a
     * new newSingleThreadExecutor.
     *
     * @param callback the callback to be executed when in-app billing service is ready for access.
     */
    fun runOnServiceAvailable(callback: ServiceCallback) =
        runOnServiceAvailableWithExecutor(Executors.newSingleThreadExecutor(), callback)

    /**
     * Schedules {@code callback} to be executed when in-app billing service is ready for access on
     * {@code executor}.
     *
     * @param executor an executor in which the callback will be executed.
     * @param callback the callback to be executed when in-app billing service is ready for access.
     */
    fun runOnServiceAvailableWithExecutor(
        executor: Executor,
        callback: ServiceCallback
    ) =
        executor.execute { callback.onServiceAvailable(serviceSync) }

    companion object {
        /**
         * Shared by all callers and guarded by the companion's lock; it stays null when the device
         * has no billing service, so a later connect checks again.
         */
        private var instance: IabServiceConnection? = null

        /**
         * Attempts to connect to in-app billing service and returns a mechanism to represent the service
         * connection.
         *
         * The method will return immediately and the resulting [IabServiceConnection] can be used to
         * request the in-app service. The operations requested will be scheduled for execution after a
         * successful connection is established.
         *
         * If in-app billing service is not available on the device, a [ServiceUnavailableException]
         * is thrown.
         */
        private fun connectToService(context: Context): IabServiceConnection {
            synchronized(this) {
                if (instance == null) {
                    val serviceIntent =
                        Intent("com.android.vending.billing.InAppBillingService.BIND")
                    // Naming the package makes the intent explicit; newer Android releases reject
                    // implicit intents in bindService.
                    serviceIntent.setPackage("com.android.vending")
                    // The application context keeps the binding independent of any Activity that
                    // called connect.
                    val applicationContext = context.applicationContext
                    if (applicationContext.packageManager.queryIntentServices(serviceIntent, 0)
                            .isEmpty()
                    ) {
                        throw ServiceUnavailableException("Billing service unavailable on device.")
                    }
                    instance = IabServiceConnection()
                    applicationContext.bindService(
                        serviceIntent, instance as IabServiceConnection,
                        Context.BIND_AUTO_CREATE
                    )
                }
                return instance!!
            }
        }

        fun connect(context: Context): Promise<IInAppBillingService, ServiceUnavailableException, Unit> {
            val promise = DeferredObject<IInAppBillingService, ServiceUnavailableException, Unit>()
            try {
                // A missing billing service surfaces here as ServiceUnavailableException; it is
                // caught below and handed to the returned object instead of reaching the caller.
                connectToService(context).runOnServiceAvailable { promise.resolve(it) }
            } catch (e: ServiceUnavailableException) {
                promise.reject(e)
            }
            return promise
        }
    }

    class ServiceUnavailableException(message: String?) : BaseException(message, null) {
        constructor() : this(null)
    }
}
