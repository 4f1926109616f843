// Stand-in for the IDE platform's application and its message bus, on which the MCP server announces tool calls.
package com.intellij.util

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

val application = Application()

class Application {
    val messageBus = MessageBus()
}

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    /**
     * The parent is ignored: unlike the platform, its disposal never unsubscribes.
     */
    fun connect(parent: Disposable) = this

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscribers += topic to handler
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            for ((subscribed, handler) in subscribers) if (subscribed == topic) method.invoke(handler, *args.orEmpty())
        })
}
