// Stand-in for the IDE platform's Project: its base path and its services.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class Project(val basePath: String?) {
    val scope = CoroutineScope(SupervisorJob())
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
        serviceClass.getConstructor(Project::class.java, CoroutineScope::class.java).newInstance(this, scope)
    })
}
