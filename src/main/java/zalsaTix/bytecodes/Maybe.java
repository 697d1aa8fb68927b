package zalsaTix.bytecodes;

/**
 * Optional value. Check present before using value.
 */
public final class Maybe<T>
{
        /**
         * the content of the Maybe when present; UNSPECIFIED /SOME GARBAGE
         * otherwise
         */
        public final T value;
        /**
         * indicates whether value is present
         */
        public final boolean present;

        public Maybe(boolean present, T value)
        {
                this.value = value;
                this.present = present;
        }

        /**
         * @return a Maybe but wrapping value
         */
        public static <T> Maybe<T> of(T value)
        {
                return new Maybe<T>(true, value);
        }

        /**
         * All empty results share one instance; the cast is harmless because value is null.
         */
        @SuppressWarnings("unchecked")
        public static <T> Maybe<T> empty()
        {
                return (Maybe<T>) empty;
        }

        private static final Maybe<?> empty = new Maybe<>(false, null);
}
