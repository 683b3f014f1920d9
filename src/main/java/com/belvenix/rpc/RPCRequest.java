package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An operation of an RPC transaction that is not a DataSource request: its data is whatever the
 * client sent.
 * <P>
 * {@link #execute()} runs the builtin RPCs: when the data is a Map with a <code>methodName</code>,
 * that public static method of {@link Scripting} is called with the <code>arguments</code> List
 * (Maps become DataTypeMaps, a RequestContext parameter receives this request's context), provided
 * the method is listed in config <code>RPCManager.enabledBuiltinMethods</code> (a comma list).
 */
public class RPCRequest {

	private static Logger log = new Logger(RPCRequest.class.getName());

	/** The RPCManager whose queue holds this request. */
	public RPCManager rpc;

	private Object data;
	private RequestContext context;

	public RPCRequest(Object data, RequestContext context) {
		this.data = data;
		this.context = context;
	}

	public Object getData() {
		return data;
	}

	/**
	 * Runs the builtin method named by the data; any error is a failure response with its message.
	 *
	 * @return the response for this request
	 */
	public RPCResponse execute() {
		// Data that is not a Map, or has no methodName, gets a failure response rather than an
		// exception.
		String methodName = data instanceof Map ? (String)((Map)data).get("methodName") : null;
		if (methodName == null) {
			return failure("RPCRequest names no builtin method (data has no methodName); nothing to execute");
		}
		// The list is reread from config on every call. An unset or empty list refuses every
		// method.
		if (!enabledBuiltinMethods().contains(methodName)) {
			log.warn("Builtin RPC method " + methodName + " is not listed in RPCManager.enabledBuiltinMethods - refused");
			return failure("Builtin RPC method " + methodName + " is not enabled");
		}
		Method method = null;
		// getMethods sees only public methods, inherited ones included. The first static match
		// wins, so overloads are not told apart.
		Method[] methods = Scripting.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && Modifier.isStatic(methods[i].getModifiers())) {
				method = methods[i];
				break;
			}
		}
		if (method == null) return failure("No builtin RPC method " + methodName);

		Object argsObj = ((Map)data).get("arguments");
		// A single non-List arguments value becomes the only argument; absent arguments give an
		// empty list.
		List args = argsObj instanceof List ? (List)argsObj : new ArrayList();
		if (argsObj != null && !(argsObj instanceof List)) args.add(argsObj);
		Class[] types = method.getParameterTypes();
		Object[] params = new Object[types.length];
		int next = 0;
		// RequestContext parameters don't consume an argument, so f(RequestContext, String) with
		// ["a"] gets (context, "a"). Arguments that run out are passed as null.
		for (int i = 0; i < types.length; i++) {
			if (RequestContext.class.isAssignableFrom(types[i])) {
				params[i] = context;
				continue;
			}
			Object arg = next < args.size() ? args.get(next) : null;
			next++;
			if (arg instanceof Map && types[i].isAssignableFrom(DataTypeMap.class)) arg = new DataTypeMap((Map)arg);
			params[i] = arg;
		}
		try {
			Object result = method.invoke(null, params);
			if (result instanceof RPCResponse) return (RPCResponse)result;
			return new RPCResponse(result);
		} catch (Throwable t) {
			Throwable real = Reflection.getRealTargetException(t);
			log.warn("Builtin RPC method " + methodName + " failed", real);
			return failure(real.getMessage() != null ? real.getMessage() : real.toString());
		}
	}

	private static List enabledBuiltinMethods() {
		List names = new ArrayList();
		String value = Config.getGlobal().getString("RPCManager.enabledBuiltinMethods", "");
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) names.add(parts[i].trim());
		}
		return names;
	}

	private static RPCResponse failure(String message) {
		RPCResponse response = new RPCResponse(message);
		response.setStatus(RPCResponse.STATUS_FAILURE);
		return response;
	}
}
