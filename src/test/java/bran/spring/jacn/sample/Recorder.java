package bran.spring.jacn.sample;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/** An advice that records the names of the methods it intercepts. */
public class Recorder implements MethodInterceptor {
	public List calls = new ArrayList();

	public Object invoke(MethodInvocation invocation) throws Throwable {
		// The name is added before proceed, so calls that go on to throw are still listed.
		calls.add(invocation.getMethod().getName());
		return invocation.proceed();
	}
}
