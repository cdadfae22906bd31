package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AWS Lambda invoker: AWS Lambda can't be reached from this machine. An interface
 * built here sends the argument of each call, its fields as JSON, to the local replacement of the
 * function named in the method's @LambdaFunction (class server.&lt;FunctionName&gt;, method
 * handleRequest(String)), and hands back the JSON text it answers.
 */
public class LambdaInvokerFactory {

    public LambdaInvokerFactory(Context context, Regions region,
                                CognitoCachingCredentialsProvider provider) {
    }

    public <T> T build(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> invoke(method.getAnnotation(LambdaFunction.class).functionName(), args[0])));
    }

    private static String invoke(String functionName, Object argument) {
        String className = "server." + Character.toUpperCase(functionName.charAt(0)) + functionName.substring(1);
        try {
            return (String) Class.forName(className).getMethod("handleRequest", String.class)
                    .invoke(null, toJson(argument).toString());
        } catch (InvocationTargetException e) {
            throw new LambdaFunctionException(functionName + " failed", String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | JSONException e) {
            throw new LambdaFunctionException(functionName + " could not be invoked", e.toString());
        }
    }

    private static JSONObject toJson(Object argument) throws IllegalAccessException, JSONException {
        JSONObject json = new JSONObject();
        for (Field field : argument.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(argument);
            if (value instanceof Object[]) {
                JSONArray array = new JSONArray();
                for (Object item : (Object[]) value) {
                    array.put(item);
                }
                value = array;
            }
            json.put(field.getName(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
