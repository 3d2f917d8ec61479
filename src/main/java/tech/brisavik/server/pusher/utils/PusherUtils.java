/*
 * Fills text placeholders and turns JSON templates into Firebase Message objects.
 * transactionMessages picks the transaction templates for a task's device type and fills in its
 * ids through replaceEach. convertTemplateToMessage creates a Message from each element's
 * "message" object without running Message's constructors. setFields then copies values by
 * reflection into fields annotated with @Key, matching the annotation value to the JSON key and
 * recursing into nested objects. deepJSONMerge merges one JSON tree into another in place.
 */
package tech.brisavik.server.pusher.utils;

import com.google.api.client.util.Key;
import com.google.firebase.messaging.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.ReflectionFactory;

import tech.brisavik.server.pusher.type.PushTask;

public final class PusherUtils {

    private static final Logger logger = LoggerFactory.getLogger(PusherUtils.class);

    /**
     * Every key is quoted, so keys match as literal text and replacement values are inserted
     * literally. Where one key is a prefix of another, the earlier key in iteration order wins.
     * An empty map returns the text as it is.
     */
    public static String replaceEach(String text, Map<String, String> replacements) {
        // Without this, the pattern would be "()", which matches the empty string at every
        // position, and that text is not a key.
        if (replacements.isEmpty()) {
            return text;
        }
        StringBuilder patternString = new StringBuilder("(");
        int i = 1;
        for(String key: replacements.keySet() ) {
            // Puts "|" before every key except the first, so keys a and b give "(\Qa\E|\Qb\E)".
            if(i <= replacements.keySet().size() && i > 1) {
                patternString.append("|");
            }
            patternString.append(Pattern.quote(key));
            i++;
        }
        patternString.append(")");
        Pattern pattern = Pattern.compile(patternString.toString());
        Matcher matcher = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while( matcher.find()) {
            // group(1) is exactly one of the literal keys. quoteReplacement keeps any $ or \ in
            // the value from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacements.get(matcher.group(1))));
        }
        matcher.appendTail(sb);
        return  sb.toString();
    }

    /**
     * The task's messages: templates.<device type>.templates.transaction, with ${transaction_id} and
     * ${user_id} replaced by the task's values; one element is one message.
     */
    public static JSONArray transactionMessages(PushTask task) {
        // Throws JSONException if the lowercased device-type section, its "templates" object or
        // the "transaction" array is missing.
        JSONArray messages = task.getCredentialsAndTemplates().getTemplates()
                .getJSONObject(task.getType().name().toLowerCase())
                .getJSONObject("templates").getJSONArray("transaction");
        // Map.of rejects null values, so a task with a null transaction id or user id throws
        // NullPointerException here.
        return new JSONArray(replaceEach(messages.toString(),
                Map.of("${transaction_id}", task.getTransactionId(), "${user_id}", task.getUserId())));
    }

    /**
     * Source values win. Target is changed in place and returned, and when either side is null the
     * other is returned unchanged. For example, source {"a":{"b":1}} merged into
     * {"a":{"c":2},"d":3} gives {"a":{"c":2,"b":1},"d":3}.
     */
    public static JSONObject deepJSONMerge(JSONObject source, JSONObject target) throws JSONException {
        if(null == source) {
            return target;
        }
        else if(null == target) {
            return source;
        }
        for (String key: source.keySet()) {
            Object value = source.get(key);
            if (!target.has(key)) {
                // new value for "key":
                target.put(key, value);
            } else {
                // existing value for "key" - recursively deep merge:
                if (value instanceof JSONObject) {
                    JSONObject valueJson = (JSONObject)value;
                    // The nested target object is changed in place, so the returned value is not
                    // needed. A non-object target value at this key makes getJSONObject throw
                    // JSONException.
                    deepJSONMerge( valueJson, target.getJSONObject(key) );
                } else {
                    // Arrays and scalars replace the target value as a whole; they are not merged
                    // element by element.
                    target.put(key, value);
                }
            }
        }
        return target;
    }

    public static List<Message> convertTemplateToMessage(JSONArray template) {
        List<Message> messageList = new ArrayList<>();
        template.forEach(tpl -> {
            // Each element must be a JSONObject holding a "message" object; otherwise a
            // ClassCastException or JSONException is thrown.
            JSONObject json = (JSONObject) tpl;
            JSONObject message = json.getJSONObject("message");
            Message fcmMessage;
            try {
                fcmMessage = createInstance(Message.class);
            }
            catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                // Reflection failures become unchecked, so forEach can stop on the first bad
                // element.
                throw new RuntimeException("Exception while converting fcm messages from template");
            }
            setFields(fcmMessage,Message.class, message);
            messageList.add(fcmMessage);
        });
        return messageList;
    }


    @SuppressWarnings("unchecked")
    static <T> void  setFields(Object object, Class<T> tClass, JSONObject input) {
        List<Field> fields = Arrays.stream(tClass.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Key.class))
                .collect(Collectors.toList());
        fields.forEach(field -> {
            String fieldKey = field.getAnnotation(Key.class).value();
            if(input.has(fieldKey)) {
                field.setAccessible(true);
                try {
                    if(input.get(fieldKey) instanceof JSONArray) {
                        // toList turns nested JSON values into plain Lists and Maps, so list
                        // fields never hold org.json types.
                        List<?> list = input.getJSONArray(fieldKey).toList();
                        field.set(object,list);

                    } else if(input.get(fieldKey).getClass() == JSONObject.class) {
                        // A nested object fills a Map field as a plain map; any other field type
                        // gets a new instance, created without constructors and filled
                        // recursively.
                        if(field.getType() != Map.class) {
                            Object child = createInstance(field.getType());
                            setFields(child,field.getType(),input.getJSONObject(fieldKey));
                            field.set(object, child);
                        }
                        else {
                            Map<String,?> map = input.getJSONObject(fieldKey).toMap();
                            field.set(object,map);
                        }
                    }
                    else if(field.getType() == Float.class) {
                        // JSON numbers are read back as Integer, Double or BigDecimal, and
                        // field.set would reject them for a Float field, so the value is converted
                        // first.
                        field.set(object,input.getFloat(fieldKey));
                    }
                    else {
                        // Any other value is assigned as it is; if its type does not fit the
                        // field, the error is rethrown below as a RuntimeException.
                        field.set(object, input.get(fieldKey));
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The serialization constructor creates a tClass instance while running only Object's
     * constructor, so every field starts at null or zero until setFields writes it.
     */
    static <T> T createInstance(Class<T> tClass) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        ReflectionFactory rf = ReflectionFactory.getReflectionFactory();
        Constructor<?> objectConstructor = Object.class.getDeclaredConstructor();
        @SuppressWarnings("unchecked")
        Constructor<?> serializationConstructor = rf.newConstructorForSerialization(
                tClass, objectConstructor);
        return tClass.cast(serializationConstructor.newInstance());
    }

    private PusherUtils() {
        // Thrown even if the constructor is reached through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static final Set<String> dynamicHeaders = Set.of("accept", "cache-control", "connection", "user-agent","host", "pragma", "content-type","content-length");

}
