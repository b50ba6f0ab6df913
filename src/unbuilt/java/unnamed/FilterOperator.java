/*
 * Filtering stage for a subscriber-based stream. subscribeActual wraps the downstream subscriber
 * in one of two filtering subscribers and subscribes that wrapper to the upstream source. Both
 * pass on only values the predicate accepts, either pushed through tryOnNext and onNext or pulled
 * through poll once fusion is set. A dropped pushed value is replaced by requesting one more
 * upstream, and an exception from the predicate goes to fail. The conditional variant returns the
 * downstream's own tryOnNext result, so values the downstream rejects are replaced as well.
 */
package unnamed;

import io.reactivex.annotations.Nullable;

/**
 * Filters out values which the predicate returns false for.
 *
 * @param <T> the value type
 */
public final class FilterOperator<T> extends AbstractOperator<T, T> {

    public final Predicate<? super T> predicate;

    public FilterOperator(Source<T> source, Predicate<? super T> predicate) {
        super(source);
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> s) {
        // A ConditionalSubscriber downstream can report per value whether it accepted, so it gets
        // the variant that forwards through tryOnNext.
        if (s instanceof ConditionalSubscriber) {
            source.subscribe(new FilterConditionalSubscriber<T>((ConditionalSubscriber<? super T>) s, predicate));
        } else {
            source.subscribe(new FilterSubscriber<T>(s, predicate));
        }
    }

    public static final class FilterSubscriber<T> extends BasicSubscriber<T, T> implements ConditionalSubscriber<T> {

        public final Predicate<? super T> predicate;

        public FilterSubscriber(Subscriber<? super T> actual, Predicate<? super T> predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public boolean tryOnNext(T t) {
            if (done) {
                return false;
            }

            // In a fused mode the values are pulled and filtered in poll()
            if (sourceMode != 0) {
                // Returning true right after this signal keeps onNext from requesting a
                // replacement; any refilling in fused mode happens in poll.
                actual.onNext(null);
                return true;
            }

            boolean b;

            try {
                b = predicate.test(t);
            } catch (Throwable ex) {
                fail(ex);
                return true; // no need to request more on failure here
            }

            // Example with predicate x > 0: 5 goes downstream and returns true; -1 is dropped,
            // false is returned, and onNext requests one more.
            if (b) {
                actual.onNext(t);
            }
            return b;
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveRequestFusion(mode);
        }

        @Override
        public void onNext(T t) {
            // Turning each false into request(1) means a dropped value does not reduce the demand
            // downstream asked for.
            if (!tryOnNext(t)) {
                subscription.request(1L);
            }
        }

        @Override
        @Nullable
        public T poll() throws Exception {
            QueueSubscription<T> s = queue;
            Predicate<? super T> p = predicate;

            // Loops until the queue yields a matching value or is empty (null). Non-matching
            // values are discarded without being returned. A predicate exception leaves through
            // poll's throws clause instead of going to fail.
            for (; ; ) {
                T v = s.poll();
                if (v == null) {
                    return null;
                }

                if (p.test(v)) {
                    return v;
                }

                // Asynchronous fusion: replenish the dropped value
                if (sourceMode == 2) {
                    s.request(1L);
                }
            }
        }

    }

    public static final class FilterConditionalSubscriber<T> extends BasicConditionalSubscriber<T, T> {

        public final Predicate<? super T> predicate;

        public FilterConditionalSubscriber(ConditionalSubscriber<? super T> actual, Predicate<? super T> predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public boolean tryOnNext(T t) {
            if (done) {
                return false;
            }

            // In a fused mode the values are pulled and filtered in poll()
            if (sourceMode != 0) {
                // Returns the downstream's answer, so the caller learns whether the signal was
                // taken.
                return actual.tryOnNext(null);
            }

            boolean b;

            try {
                b = predicate.test(t);
            } catch (Throwable ex) {
                fail(ex);
                return true; // no need to request more on failure here
            }

            if (b) {
                // A value that passes the predicate can still be rejected downstream. That false
                // is returned so onNext requests a replacement for it too.
                return actual.tryOnNext(t);
            }
            // Rejected by the predicate: false makes onNext request one more value.
            return false;
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveRequestFusion(mode);
        }

        @Override
        public void onNext(T t) {
            if (!tryOnNext(t)) {
                subscription.request(1L);
            }
        }

        @Override
        @Nullable
        public T poll() throws Exception {
            QueueSubscription<T> s = queue;
            Predicate<? super T> p = predicate;

            for (; ; ) {
                // Same pull-and-test loop as the non-conditional variant: it returns the first
                // accepted value or null when the queue is empty.
                T v = s.poll();
                if (v == null) {
                    return null;
                }

                if (p.test(v)) {
                    return v;
                }

                // Asynchronous fusion: replenish the dropped value
                if (sourceMode == 2) {
                    s.request(1L);
                }
            }
        }
    }
}
