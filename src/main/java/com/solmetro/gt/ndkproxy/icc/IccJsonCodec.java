/*
 * Converts messages between Java values and JSON text. buildRequest, buildResult and buildError
 * write a request, a result or an error with the caller's id, and parseMessageObject reads one
 * back into caller-supplied buffers and lists. Values nest through matching encode and decode
 * helpers: a Map becomes {"__jsonclass__":["Object",[{...}]]}, a byte[] becomes
 * {"__jsonclass__":["Uint8Array",["<base64>"]]}, an ArrayList becomes a plain JSON array, and
 * NullValue stands for JSON null in both directions. Booleans, numbers and strings pass through
 * unchanged.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.NullValue;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.CharArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IccJsonCodec
{

   private static boolean isSupportedValue(Object object)
   {
      // Gates what the build methods will embed. A TreeMap, a LinkedList or a Long, for instance,
      // fails this test and is left out of the message with no error, although putEncodedValue
      // itself would take any Map.
      return (object != null &&
              (NullValue.isNullValue(object) ||
               object instanceof Boolean || object instanceof Integer ||
               object instanceof Float || object instanceof Double ||
               object instanceof String || object instanceof byte[] ||
               object instanceof HashMap || object instanceof ArrayList));
   }

   public static String buildRequest(String msgId, String serviceId, String version, String method, Object params) throws JSONException
   {
      JSONObject jsonMap = new JSONObject();
      jsonMap.put("id", msgId);
      jsonMap.put("service-id", serviceId);
      jsonMap.put("version", version);
      jsonMap.put("method", method);
      // A null or unsupported params value just means the message has no "params" key.
      if (isSupportedValue(params))
      {
         jsonMap = putEncodedValue(jsonMap, "params", params);
      }
      return jsonMap.toString();
   }

   public static String buildResult(String msgId, Object result) throws JSONException
   {
      JSONObject jsonMap = new JSONObject();
      jsonMap.put("id", msgId);
      if (isSupportedValue(result))
      {
         jsonMap = putEncodedValue(jsonMap, "result", result);
      }
      return jsonMap.toString();
   }

   /**
    * Writes {"id":..., "error":{"code":..., "message":..., "data":...}}, with the error fields
    * nested and "id" at the top level; data appears only when it passes isSupportedValue.
    */
   public static String buildError(String msgId, int code, String message, Object data) throws JSONException
   {
      JSONObject jsonMap = new JSONObject();
      JSONObject ejsonMap = new JSONObject();
      ejsonMap.put("code", code);
      ejsonMap.put("message", message);
      if (isSupportedValue(data))
      {
         ejsonMap = putEncodedValue(ejsonMap, "data", data);
      }
      jsonMap.put("error", ejsonMap);
      jsonMap.put("id", msgId);
      return jsonMap.toString();
   }

   /**
    * Decides the message kind by which top-level keys are present, checked in this order:
    * "service-id" marks a request, then "error" marks an error reply, then "id" alone marks a
    * result. Anything else returns false with no output touched. Outputs are appended to, not
    * replaced, so callers pass empty buffers and lists. Text that is not a JSON object throws
    * JSONException.
    */
   public static boolean parseMessageObject(String jsonContent,
   CharArrayBuffer serviceId, CharArrayBuffer msgId, CharArrayBuffer version, CharArrayBuffer message,
   CharArrayBuffer methodName, ArrayList<Object> params, ByteCounter errorCode) throws JSONException
   {
      GTLog.log(16, "IccJsonCommandProcessor", "IccJsonCommandProcessor.parseMessageObject");
      Object paramsObject = null;
      JSONObject jsonMap = new JSONObject(jsonContent);
      Object serviceIdJson = jsonMap.opt("service-id");
      Object idJson = jsonMap.opt("id");
      Object versionJson = jsonMap.opt("version");
      Object messageJson = jsonMap.opt("message");
      Object methodNameJson = jsonMap.opt("method");
      Object error = jsonMap.opt("error");
      if (serviceIdJson != null)
      {
         // Parameters are decoded before any buffer is written, so a decoding exception leaves all
         // outputs unchanged.
         Object paramsJson = jsonMap.opt("params");
         if (paramsJson != null)
         {
            paramsObject = decodeValue(paramsJson);
         }
         appendString(serviceId, serviceIdJson);
         appendString(msgId, idJson);
         appendString(message, messageJson);
         appendString(version, versionJson);
         appendString(methodName, methodNameJson);
         addIfNotNull(params, paramsObject);
      } else if (error != null)
      {
         // An "error" value that is not an object still counts as handled: the method returns true
         // having filled nothing.
         if (error instanceof JSONObject)
         {
            JSONObject errorMap = (JSONObject) error;
            Object errorMessage = errorMap.opt("message");
            Integer jsonErrorCode = null;
            Object errorCodeJson = errorMap.opt("code");
            // Only an Integer as parsed by org.json is accepted, so a code like 1.5 leaves
            // errorCode unchanged.
            if (errorCodeJson instanceof Integer)
            {
               jsonErrorCode = (Integer) errorCodeJson;
            }
            Object data = errorMap.opt("data");
            if (data != null)
            {
               paramsObject = decodeValue(data);
            }

            appendString(msgId, idJson);
            appendString(message, errorMessage);
            applyErrorCode(errorCode, jsonErrorCode);
            addIfNotNull(params, paramsObject);
         }
      } else if (idJson != null)
      {
         // Reached only when neither "service-id" nor "error" is present. "result" is optional,
         // and without it only msgId is filled.
         Object result = jsonMap.opt("result");
         if (result != null)
         {
            paramsObject = decodeValue(result);
         }
         appendString(msgId, idJson);
         addIfNotNull(params, paramsObject);
      } else
      {
         return false;
      }
      return true;
   }

   /**
    * Reads the byte-array form {"__jsonclass__":["Uint8Array",["<base64>"]]} and returns null when
    * the tag or shape differs, such as an "Object" tag or a data array of two strings. An object
    * with no "__jsonclass__" array at all makes getJSONArray throw JSONException, which reaches
    * the caller.
    */
   private static byte[] decodeUint8Array(JSONObject jsonMap) throws JSONException
   {
      byte[] data = null;
      JSONArray arrayWrapper = jsonMap.getJSONArray("__jsonclass__");
      Object arrayType;
      Object arrayWrapperObject;
      if ((2 == arrayWrapper.length()) && (arrayType = arrayWrapper.get(0)) instanceof String && "Uint8Array".equals(arrayType) && (arrayWrapperObject = arrayWrapper.get(1)) instanceof JSONArray)
      {
         JSONArray dataArray = (JSONArray) arrayWrapperObject;
         Object dataElementObject;
         if ((1 == dataArray.length()) && ((dataElementObject = dataArray.get(0)) instanceof String))
         {
            // Base64.decode throws IllegalArgumentException on malformed text; it is not caught
            // here.
            data = Base64.decode(((String) dataElementObject).getBytes(), Base64.DEFAULT);
         }
      }
      return data;
   }

   /**
    * Reads the map form {"__jsonclass__":["Object",[{...}]]} and decodes each member recursively,
    * returning null when the tag or shape differs. For example, ["Object",[{"a":null,"b":[1]}]]
    * gives a map of a to the NullValue singleton and b to a list holding 1.
    */
   private static Map<String, Object> decodeObject(JSONObject jsonObject) throws JSONException
   {
      Map<String, Object> map = null;
      JSONArray arrayWrapper = jsonObject.getJSONArray("__jsonclass__");
      Object arrayType;
      Object arrayWrapperObject;
      if ((2 == arrayWrapper.length()) && (arrayType = arrayWrapper.get(0)) instanceof String && "Object".equals(arrayType) && (arrayWrapperObject = arrayWrapper.get(1)) instanceof JSONArray)
      {
         JSONArray dataArray = (JSONArray) arrayWrapperObject;
         Object dataElementObject;
         if ((1 == dataArray.length()) && ((dataElementObject = dataArray.get(0)) instanceof JSONObject))
         {
            JSONObject mapObject = (JSONObject) dataElementObject;
            map = new HashMap<String, Object>(4);
            JSONObject elementObject;
            String currentKey;
            Object decodeObject;
            Object element;
            for (Iterator<String> iter = mapObject.keys(); iter.hasNext(); )
            {
               currentKey = iter.next();
               // JSONObject.NULL is a sentinel, so identity comparison is enough to spot JSON
               // null.
               if ((element = mapObject.get(currentKey)) == JSONObject.NULL)
               {
                  map.put(currentKey, NullValue.getInstance());
               } else if (element instanceof JSONArray)
               {
                  map.put(currentKey, decodeArray((JSONArray) element));
               } else if (element instanceof JSONObject)
               {
                  decodeObject = null;
                  elementObject = (JSONObject) element;
                  // A nested object is tried as a byte array first and then as a map; one whose
                  // tag matches neither is left out of the map.
                  if (null == (decodeObject = decodeUint8Array(elementObject)))
                  {
                     decodeObject = decodeObject(elementObject);
                  }
                  if (decodeObject != null)
                  {
                     map.put(currentKey, decodeObject);
                  }
               } else
               {
                  map.put(currentKey, element);
               }
            }
         }
      }
      return map;
   }

   /**
    * An empty JSON array decodes to null rather than an empty list. At top level addIfNotNull then
    * adds no parameter, and inside a map or list it becomes a null entry.
    */
   private static ArrayList<Object> decodeArray(JSONArray array) throws JSONException
   {
      ArrayList<Object> list = null;
      int count = array.length();
      if (count > 0)
      {
         list = new ArrayList<>();
      }
      for (int i = 0, len = count; i < len; i++)
      {
         // isNull is true for JSON null, which becomes the NullValue singleton so the slot is
         // kept.
         if (array.isNull(i))
         {
            list.add(NullValue.getInstance());
         } else
         {
            Object childObject;
            if ((childObject = array.get(i)) instanceof JSONObject)
            {
               Object jArray;
               if (null == (jArray = decodeUint8Array((JSONObject) childObject)))
               {
                  jArray = decodeObject((JSONObject) childObject);
               }
               // An object whose tag matches neither wrapper is dropped, which shifts later items:
               // [1, <unknown tag>, 3] decodes to [1, 3].
               if (jArray != null)
               {
                  list.add(jArray);
               }
            } else if (childObject instanceof JSONArray)
            {
               list.add(decodeArray((JSONArray) childObject));
            } else
            {
               list.add(childObject);
            }
         }
      }
      return list;
   }

   /**
    * Builds the inverse of decodeUint8Array; a null array gives a null result. Base64.DEFAULT
    * inserts line breaks into long output, and decodeUint8Array decodes with the same flag.
    */
   private static JSONObject encodeUint8Array(byte[] data) throws JSONException
   {
      JSONObject arrayWrapper = null;
      if (data != null)
      {
         arrayWrapper = new JSONObject();
         JSONArray dataArray;
         JSONArray dataWrapper;
         dataArray = new JSONArray();
         dataArray.put("Uint8Array");
         byte[] base64encodedData = Base64.encode(data, Base64.DEFAULT);
         String stringRep = new String(base64encodedData);
         dataWrapper = new JSONArray();
         dataWrapper.put(stringRep);
         dataArray.put(dataWrapper);
         arrayWrapper.put("__jsonclass__", dataArray);
      }
      return arrayWrapper;
   }

   /**
    * Builds the inverse of decodeObject. Each value is encoded through putEncodedValue, so nested
    * maps, lists and byte arrays get their own wrappers; {"a":1} becomes
    * {"__jsonclass__":["Object",[{"a":1}]]}.
    */
   private static JSONObject encodeObject(Map<String, Object> map) throws JSONException
   {
      JSONObject arrayWrapper = null;
      if (map != null)
      {
         arrayWrapper = new JSONObject();
         JSONArray dataArray;
         JSONArray dataWrapper;
         dataArray = new JSONArray();
         dataArray.put("Object");
         JSONObject elementObject = new JSONObject();
         for (Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator(); iter.hasNext(); )
         {
            Map.Entry<String, Object> entry = iter.next();
            elementObject = putEncodedValue(elementObject, entry.getKey(), entry.getValue());
         }
         dataWrapper = new JSONArray();
         dataWrapper.put(elementObject);
         dataArray.put(dataWrapper);
         arrayWrapper.put("__jsonclass__", dataArray);
      }
      return arrayWrapper;
   }

   /**
    * Encodes each element in order through encodeArrayElement; a null list gives null.
    */
   private static JSONArray encodeArray(ArrayList<Object> array) throws JSONException
   {
      JSONArray oArray = null;
      if (array != null)
      {
         oArray = new JSONArray();
         for (int i = 0, len = array.size(); i < len; i++)
         {
            oArray = encodeArrayElement(oArray, array.get(i));
         }
      }
      return oArray;
   }

   /**
    * Uses the same type order as putEncodedValue but appends to the array instead of setting a
    * key. NullValue is tested first, so it is never handled as a plain object.
    */
   private static JSONArray encodeArrayElement(JSONArray oArray, Object element) throws JSONException
   {
      if (NullValue.isNullValue(element))
      {
         oArray.put(JSONObject.NULL);
      } else if (element instanceof Map)
      {
         oArray.put(encodeObject((Map) element));
      } else if (element instanceof ArrayList)
      {
         oArray.put(encodeArray((ArrayList) element));
      } else if (element instanceof byte[])
      {
         oArray.put(encodeUint8Array((byte[]) element));
      } else
      {
         /**
          * should be one of the following java types: -
          * java.lang.Boolean -&gt; JSON:Boolean -
          * java.lang.Integer -&gt; JSON:Number -
          * java.lang.Float -&gt; JSON:Number -
          * java.lang.Double -&gt; JSON:Number -
          * java.lang.String -&gt; JSON:String
          */
         oArray.put(element);
      }
      return oArray;
   }

   /**
    * Returns the same object so callers can reassign it; only a null value returns null instead,
    * and then nothing is written.
    */
   private static JSONObject putEncodedValue(JSONObject obj, String key, Object value) throws JSONException
   {
      if (value == null)
      {
         return null;
      }
      if (NullValue.isNullValue(value))
      {
         obj.put(key, JSONObject.NULL);
      } else if (value instanceof Map)
      {
         obj.put(key, encodeObject((Map) value));
      } else if (value instanceof ArrayList)
      {
         obj.put(key, encodeArray((ArrayList) value));
      } else if (value instanceof byte[])
      {
         obj.put(key, encodeUint8Array((byte[]) value));
      } else
      {
         /**
          * should be one of the following java types: -
          * java.lang.Boolean -&gt; JSON:Boolean -
          * java.lang.Integer -&gt; JSON:Number -
          * java.lang.Float -&gt; JSON:Number -
          * java.lang.Double -&gt; JSON:Number -
          * java.lang.String -&gt; JSON:String
          */
         obj.put(key, value);
      }
      return obj;
   }

   /**
    * Top-level decoder for params, result and error data. An object is tried as a map first and
    * then as a byte array, an array goes through decodeArray, JSON null becomes NullValue, and any
    * other value is returned as parsed.
    */
   private static Object decodeValue(Object jsonParams) throws JSONException
   {
      if (jsonParams instanceof JSONObject)
      {
         Object object = null;
         if (null == (object = decodeObject((JSONObject) jsonParams)))
         {
            object = decodeUint8Array((JSONObject) jsonParams);
         }
         return object;
      }
      if (jsonParams instanceof JSONArray)
      {
         return decodeArray((JSONArray) jsonParams);
      }
      if (jsonParams == JSONObject.NULL)
      {
         return NullValue.getInstance();
      }
      /**
       * should be one of the following java types: -
       * java.lang.Boolean -&gt; JSON:Boolean -
       * java.lang.Integer -&gt; JSON:Number -
       * java.lang.Float -&gt; JSON:Number -
       * java.lang.Double -&gt; JSON:Number -
       * java.lang.String -&gt; JSON:String
       */
      return jsonParams;
   }

   /**
    * Non-string values are skipped, so a numeric id such as "id":7 leaves msgId empty.
    */
   private static void appendString(CharArrayBuffer buffer, Object obj)
   {
      if (obj != null && obj instanceof String)
      {
         buffer.append(obj);
      }
   }

   private static void addIfNotNull(ArrayList<Object> array, Object value)
   {
      if (value != null)
      {
         array.add(value);
      }
   }

   /**
    * Only an Integer is written into the counter; anything else leaves it as it was.
    */
   private static void applyErrorCode(ByteCounter errorCode, Object value)
   {
      if (value != null && value instanceof Integer)
      {
         errorCode.set((Integer) value);
      }
   }

}
