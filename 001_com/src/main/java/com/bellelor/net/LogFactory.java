package com.bellelor.net;

import com.bellelor.log.Factory;

/**
 * The log factory of the net package. Its getJCLog(Class) is the one of
 * {@link com.bellelor.log.Factory}.
 */
public class LogFactory extends Factory {

    /**
     * Constructor required so the compiler nor peers can see a default one.
     */
    protected LogFactory() {}
}
