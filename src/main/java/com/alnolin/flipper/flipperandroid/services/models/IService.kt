/*
 * Base type that services extend to expose their list of handlers.
 */
package com.alnolin.flipper.flipperandroid.services.models

/**
 * A group of request handlers; WSServer registers each handler under its method.
 */
abstract class IService {
    abstract val handlers: List<IRPCRequestHandler>
}
