package net.melsafen.jhub.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Puts a service object behind a dynamic proxy of its interface.
 */
public class ServiceProxy {

    /**
     * Passes each call on to the wrapped object and rethrows what it throws unwrapped.
     */
    public static class Handler implements InvocationHandler {

        private final Object target;

        public Handler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
