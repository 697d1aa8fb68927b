/*
 * One-shot gate. signal sets a volatile flag once and wakes every waiter, while await returns at
 * once if the flag is set and otherwise waits on the latch's monitor until it is. A second signal
 * calls Errors.fail, and so does an interrupt during the wait.
 */
package zalsaTix.bytecodes;

public final class Latch
{
        private volatile boolean signaled = false;

        public void signal()
        {
                if (signaled)
                {
                        Errors.fail();
                        return;
                }
                synchronized (this)
                {
                        signaled = true;
                        this.notifyAll();
                }
        }

        public void await()
        {
                if (signaled)
                {
                        return;
                }
                synchronized (this)
                {
                        try
                        {
                                // The flag is checked again after each wake-up, because wait can
                                // return without a notify.
                                while (!signaled)
                                {
                                        this.wait();
                                }
                        }
                        catch (InterruptedException e)
                        {
                                Errors.fail(e);
                        }
                }
        }

}
