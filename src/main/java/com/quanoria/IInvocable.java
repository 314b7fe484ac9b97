/*
 * Calls operations by name with variable arguments; the helper turns any failure into a printed
 * stack trace and a null result.
 */
package com.quanoria;

public interface IInvocable
{
    Object invoke(String method, Object... args) throws Exception;

    public static class Method
    {
        public static final String GET_METHODS = "getMethods";

        public static Object invoke(IInvocable invocable, String method, Object... args)
        {
            try
            {
                return invocable.invoke(method, args);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Always throws; the Object return type lets an invoke body end with a return on this
         * call.
         */
        public static Object throwMethodIsNotSupported(String method) throws Exception
        {
            throw new Exception("Method '" + method + "' is not supported");
        }

        protected Method()
        {}
    }
}
