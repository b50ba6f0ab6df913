package unnamed

import java.util.concurrent.CancellationException

/**
 * Создаёт задание с необязательным родителем [parent].
 */
public fun Job(parent: Job? = null): ManagedJob = ConnectionJobImpl(parent)

/**
 * Отменяет задание и дожидается его завершения.
 */
public suspend fun Job.cancelAndJoin() {
    // Cancelling first means join waits for the job to finish after cancellation rather than for
    // its normal completion.
    cancel()
    return join()
}

/**
 * Освобождает [handle] по завершении этого задания.
 */
public fun Job.attachChild(handle: ConnectionHandle): ConnectionHandle = invokeOnCompletion(DisposeOnCompletion(handle))

/**
 * [Отменяет][Job.cancel] [Job] из этого контекста, если он там есть.
 */
public fun CoroutineContext.cancel(cancellationException: CancellationException? = null) {
    get(Job)?.cancel(cancellationException)
}

/**
 * Проверяет активность [Job] из этого контекста, если он там есть.
 */
public fun CoroutineContext.ensureActive() {
    get(Job)?.ensureActive()
}

/**
 * Выбрасывает исключение отмены этого задания, если оно не активно.
 */
public fun Job.ensureActive() {
    // An active job returns silently; an inactive one throws the job's own cancellation exception.
    if (!isActive) throw getCancellationException()
}

/**
 * Активен ли [Job] из этого контекста; без задания — `false`.
 */
public val CoroutineContext.isActive: Boolean
    get() = get(Job)?.isActive == true
