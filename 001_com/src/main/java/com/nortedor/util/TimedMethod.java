package com.nortedor.util;

/**this can be implemented to call a method with a timeout (see MethodTimer)*/
public interface TimedMethod {

   /**
    * Runs on its own thread. timeMethod rethrows its exceptions.
    */
   public void timedMethod() throws Exception;
}
