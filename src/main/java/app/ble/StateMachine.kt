package app.ble

import errors.ErrorCodeException
import org.slf4j.LoggerFactory

interface State {
    fun stateKey(): String = "state"
}

interface Event

enum class ProcessState(val code: Int) : State {
    IDLE(0), CONNECTING(1), CONNECTED_WITH_SERVICES(2), WRITE_APP_PROTOCOL(3), READ_PROTOCOL_INFO(4),
    HANDLE_PROTOCOL_VERSION(5), ENABLE_INDICATION(6), WRITE_IDD_AND_AT(7), READ_RANDOM_NONCE(8),
    WRITE_SIGNED_RANDOM(9), PROCESS_OK(10);

    val label: String get() = name
}

@Suppress("EnumEntryName")
enum class ProcessEvent : Event {
    disconnect, connectedWithServices, writeAppProtocol, readProtocolInfo, receivedProtocolInfo, unexpectedResponse,
    enableIndication, writeIddAndAt, writeIddAndAtAck, writeRandomSigned, writeRandomSignedAck
}

fun interface StateCallback<T : BaseStackLayer> {
    fun handle(context: T?)
}

/** Logs every transition of the machines it is given to. */
open class StateMachineListener {
    private val log = LoggerFactory.getLogger(StateMachineListener::class.java)

    open fun onTransition(from: State?, event: Event, to: State) {
        log.debug("$from --$event--> $to")
    }
}

/** `on(event).to(state)`, with the transitions that leave that state. */
class Transition(val event: Event) {
    lateinit var target: State
    val children = mutableListOf<Transition>()

    fun to(state: State) = apply { target = state }

    fun then(vararg transitions: Transition) = apply { children += transitions }

    fun withChildren(vararg transitions: Transition) = then(*transitions)

    fun withSubTransitions(vararg transitions: Transition) = then(*transitions)

    fun build() = this
}

object StateMachineBuilder {
    fun of(initial: State) = Builder(initial)

    fun create(initial: State) = Builder(initial)

    fun on(event: Event) = Transition(event)

    class Builder(private val initial: State) {
        private val transitions = mutableListOf<Transition>()

        fun withTransitions(vararg t: Transition) = apply { transitions += t }

        fun transit(vararg t: Transition) = withTransitions(*t)

        fun withListener(listener: StateMachineListener) = EventMachine(initial, transitions, listener)

        fun build(listener: StateMachineListener) = withListener(listener)
    }
}

@Suppress("UNUSED_TYPE_PARAMETER")
fun <S : State, E : Event> of(initial: S) = StateMachineBuilder.of(initial)

fun on(event: Event) = StateMachineBuilder.on(event)

/**
 * A state machine whose current state lives in the context it runs ([BaseStackLayer]). Entering a state calls
 * its handler; an event's handler runs before the state changes. Events fired while one is handled run after it.
 */
class EventMachine(private val initial: State, roots: List<Transition>, private val listener: StateMachineListener) {
    private val table = HashMap<Pair<State, Event>, State>()
    private val stateHandlers = HashMap<State, (BaseStackLayer) -> Unit>()
    private val eventHandlers = HashMap<Event, (BaseStackLayer) -> Unit>()

    init {
        add(initial, roots)
    }

    private fun add(from: State, transitions: List<Transition>) {
        for (t in transitions) {
            table[from to t.event] = t.target
            add(t.target, t.children)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseStackLayer> onState(state: State, callback: StateCallback<T>) =
        apply { stateHandlers[state] = { callback.handle(it as T) } }

    fun onState(state: State, handler: (TransitionContext) -> Unit) =
        apply { stateHandlers[state] = { handler(it as TransitionContext) } }

    fun onEntry(state: State, handler: (TransitionContext) -> Unit) = onState(state, handler)

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseStackLayer> onEvent(event: Event, callback: StateCallback<T>) =
        apply { eventHandlers[event] = { callback.handle(it as T) } }

    fun onEvent(event: Event, handler: (TransitionContext) -> Unit) =
        apply { eventHandlers[event] = { handler(it as TransitionContext) } }

    /** Binds [context] to this machine in the initial state, entering it when [enter]. */
    fun start(enter: Boolean, context: BaseStackLayer) {
        addListener(context)
        if (enter) stateHandlers[initial]?.invoke(context)
    }

    fun addListener(context: BaseStackLayer) {
        context.machine = this
        context.current = initial
        context.pending.clear()
    }

    fun registerEventListener(@Suppress("UNUSED_PARAMETER") event: Event, context: BaseStackLayer) {
        if (context.machine !== this) addListener(context)
    }

    /** Runs [event] now; throws [InvalidEventException] when the current state has no transition for it. */
    fun fireEvent(event: Event, context: BaseStackLayer) {
        val from = context.current ?: initial
        val to = table[from to event] ?: throw InvalidEventException("No transition for $event in $from")
        eventHandlers[event]?.invoke(context)
        context.current = to
        listener.onTransition(from, event, to)
        stateHandlers[to]?.invoke(context)
    }
}

/** The context a machine runs in: holds its current state and the events waiting to run. */
open class BaseStackLayer {
    private val log = LoggerFactory.getLogger(BaseStackLayer::class.java)
    var machine: EventMachine? = null
    var current: State? = null
    internal val pending = ArrayDeque<Event>()
    private var running = false

    fun currentState(): State? = current

    fun trigger(event: Event) = queue(event)

    fun fire(event: Event) = queue(event)

    fun queue(event: Event) {
        pending.addLast(event)
        if (running) return
        running = true
        try {
            while (pending.isNotEmpty()) {
                val next = pending.removeFirst()
                try {
                    machine?.fireEvent(next, this)
                } catch (e: InvalidEventException) {
                    log.warn(e.message)
                }
            }
        } finally {
            running = false
        }
    }
}

/** The hand-shake's context. */
class TransitionContext : BaseStackLayer() {
    var state: ProcessState
        get() = current as? ProcessState ?: ProcessState.IDLE
        set(value) {
            current = value
        }
    var error: ErrorCodeException? = null
    var parameters: BleParameters? = null
}
