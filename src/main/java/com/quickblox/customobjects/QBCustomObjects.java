package com.quickblox.customobjects;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.core.server.BaseService;
import com.quickblox.customobjects.helper.QBRecordParameterQueryDecorator;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBPermissions;
import com.quickblox.customobjects.query.QueryCountCustomObject;
import com.quickblox.customobjects.query.QueryCreateCustomObject;
import com.quickblox.customobjects.query.QueryCreateCustomObjects;
import com.quickblox.customobjects.query.QueryDeleteCustomObject;
import com.quickblox.customobjects.query.QueryDeleteCustomObjects;
import com.quickblox.customobjects.query.QueryGetCustomObject;
import com.quickblox.customobjects.query.QueryGetCustomObjectPermissions;
import com.quickblox.customobjects.query.QueryGetCustomObjects;
import com.quickblox.customobjects.query.QueryUpdateCustomObject;
import com.quickblox.customobjects.query.QueryUpdateCustomObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry point for custom object requests. Every method builds a new query object,
 * configures it and then either runs it asynchronously and returns a QBRequestCanceler, or calls
 * perform and returns the result directly, throwing QBResponseException on failure. No query is
 * shared between calls. Deprecated overloads take a QBCallback and an extra context, and the
 * shorter forms pass null for that context.
 */
public class QBCustomObjects extends BaseService {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// Create /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Deprecated
    public static QBRequestCanceler createObject(QBCustomObject object, QBCallback callback) {
        // This delegates with a null context.
        return createObject(object, callback, null);
    }

    /**
     * Create new object. <b>NOTE:</b>* required fields.
     * Required fields: fields * should be created by *Custom Objects REST* feature previously.
     * {@link QBCustomObject QBCustomObject} structure
     *
     * @param callback Callback for creation object
     * @return A result of request creation object
     */
    @Deprecated
    public static QBRequestCanceler createObject(QBCustomObject object, QBCallback callback, Object context) {
        QueryCreateCustomObject query = new QueryCreateCustomObject(object);
        // The value from performAsyncWithCallback is wrapped so that the caller can stop the
        // request through the returned canceler.
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Create new object. <b>NOTE:</b>* required fields.
     * Required fields: fields * should be created by *Custom Objects REST* feature previously.
     * {@link QBCustomObject QBCustomObject} structure
     *
     * @param callback Callback for creation object
     * @return A result of request creation object
     */
    public static QBRequestCanceler createObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        QueryCreateCustomObject query = new QueryCreateCustomObject(object);
        // This is the same query as the deprecated form, but it uses the typed callback and takes
        // no context argument.
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Create new object with required fields. Required fields: * and should throw
     * {@link QBResponseException exception} otherwise. * should be previously created by *Custom Objects REST* feature.
     *
     * @param object {@link QBCustomObject Object}
     * @return {@link QBCustomObject Object} new object with created id
     * @throws QBResponseException
     */
    public static QBCustomObject createObject(QBCustomObject object) throws QBResponseException {
        QueryCreateCustomObject query = new QueryCreateCustomObject(object);
        // Null request parameters are passed to perform, so the request carries only what the
        // query builds from the object.
        return query.perform(null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Create Batch mode //////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create new objects batch mode. <b>NOTE:</b>* required fields.
     * Required fields: * should be previously created by *Custom Objects REST* feature.
     * {@link QBCustomObject QBCustomObject} structure.<br/>
     *
     * @param callback callback with
     *                 {@link com.quickblox.core.QBCallback QBCallback}.
     */
    @Deprecated
    public static QBRequestCanceler createObjects(List<QBCustomObject> list, QBCallback callback, Object context) {
        QueryCreateCustomObjects query = new QueryCreateCustomObjects(list);
        // Batch create attaches a new QBRecordParameterQueryDecorator before sending.
        // Single-object create and update never set one, so keep this step in every batch
        // overload.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Create new objects batch mode. <b>NOTE:</b>* required fields.
     * Required fields: * should be previously created by *Custom Objects REST* feature.
     * {@link QBCustomObject QBCustomObject} structure.<br/>
     *
     * @param callback callback with
     *                 {@link com.quickblox.core.QBEntityCallback QBEntityCallback}.
     */
    public static QBRequestCanceler createObjects(List<QBCustomObject> list, QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        QueryCreateCustomObjects query = new QueryCreateCustomObjects(list);
        // This attaches the same record decorator as the other batch create forms, and it must
        // happen before performAsyncWithCallback sends the query.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Create new objects batch mode. <b>NOTE:</b>* required fields.
     * Required fields: * should be previously created by *Custom Objects REST* feature.
     * {@link QBCustomObject QBCustomObject} structure.<br/>
     *
     * @return new created objects
     * @throws QBResponseException
     */
    public static ArrayList<QBCustomObject> createObjects(List<QBCustomObject> list) throws QBResponseException {
        QueryCreateCustomObjects query = new QueryCreateCustomObjects(list);
        // The decorator is set before perform. The synchronous batch create must configure the
        // query exactly as the asynchronous forms do.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return  query.perform(null);
    }

    /**
     * This is the deprecated two-argument batch create. It forwards with a null context.
     */
    @Deprecated
    public static QBRequestCanceler createObjects(List<QBCustomObject> list, QBCallback callback) {
        return createObjects(list, callback, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// Get /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Deprecated
    public static QBRequestCanceler getObject(QBCustomObject customObject, List<Object> fieldsNames, QBCallback callback) {
        return getObject(customObject, fieldsNames, callback, null);
    }

    /**
     * Get objects with *, on which *. <br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject {@link QBCustomObject QBCustomObject}
     * @param callback     callback with
     *                     {@link com.quickblox.core.QBCallback QBCallback}.
     * @return Callback with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(QBCustomObject customObject, QBCallback callback, Object context) {
        return getObject(customObject, null, callback, context);
    }

    /**
     * Get objects with *, on which *. <br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject {@link QBCustomObject QBCustomObject}
     * @param callback     callback with
     *                     {@link com.quickblox.core.QBCallback QBCallback}.
     * @return Callback with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(QBCustomObject customObject, QBCallback callback) {
        return getObject(customObject, null, callback, null);
    }

    /**
     * Get objects with *, on which *. <br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject {@link QBCustomObject QBCustomObject}
     * @param callback     callback with
     *                     {@link com.quickblox.core.QBCallback QBCallback}.
     * @return Callback with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(QBCustomObject customObject, List<Object> fieldsNames, QBCallback callback,
            Object context) {
        // Every getObject overload passes false as the second constructor argument. Only the
        // object and the field list vary between them.
        QueryGetCustomObject query = new QueryGetCustomObject(customObject, false, fieldsNames);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get objects with *, on which *.</br>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject object to get objects by it's class name and id
     * @param fieldsNames  list of fields with actual values to return
     * @param callback     Callback for getting object
     * @return Object with the returned object.
     */
    public static QBRequestCanceler getObject(QBCustomObject customObject, List<Object> fieldsNames, QBEntityCallback<QBCustomObject> callback) {
        // The field list may be null, which getObject(customObject, callback) relies on.
        QueryGetCustomObject query = new QueryGetCustomObject(customObject, false, fieldsNames);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get objects with *, on which *.</br>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject object to get objects by it's class name and id
     * @param callback     Callback for getting object
     * @return Object with the returned object.
     */
    public static QBRequestCanceler getObject(QBCustomObject customObject, QBEntityCallback<QBCustomObject> callback) {
        // The cast chooses the overload that takes a field list. A bare null here would also fit
        // the deprecated (QBCustomObject, QBCallback, Object) form, so removing the cast would
        // make the call ambiguous or bind it to another overload.
        return getObject(customObject, (List<Object>) null, callback);
    }

    /**
     * Get objects with *, on which *.</br>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param customObject object to get objects by it's class name and id
     * @return Object with the returned object.
     */
    public static QBCustomObject getObject(QBCustomObject customObject) throws QBResponseException {
        // customObject must not be null. Only its class name and ID are used, so any other fields
        // set on it have no effect on the request.
        return getObject(customObject.getClassName(), customObject.getCustomObjectId());
    }

    /**
     * Get permissions of the object with *.<br/>
     * <b>Important:</b> method is not available with _public general read_ or _write_.
     * Only with _private read_ or _write_ permissions.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting permissions.
     * @return A result of getting object permissions
     */
    @Deprecated
    public static QBRequestCanceler getObjectPermissions(String className, String customObjectId, QBCallback callback, Object context) {
        // The permissions query takes a QBCustomObject, so one is built from the class name and
        // ID.
        QueryGetCustomObjectPermissions query = new QueryGetCustomObjectPermissions(new QBCustomObject(className, customObjectId));
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get permissions of the object with *.<br/>
     * <b>Important:</b> method is not available with _public general read_ or _write_. Only
     * with _private read_ or _write_ permissions.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting permissions.
     * @return A result of getting object permissions
     */
    public static QBRequestCanceler getObjectPermissions(String className, String customObjectId, QBEntityCallback<QBPermissions> callback) {
        // The permissions query is built the same way as in the deprecated form, but the callback
        // returns QBPermissions.
        QueryGetCustomObjectPermissions query = new QueryGetCustomObjectPermissions(new QBCustomObject(className, customObjectId));
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get permissions of the object with *.<br/>
     * <b>Important:</b> method is not available with _public general read_ or _write_.
     * Only with _private read_ or _write_ permissions.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @return A result of getting object permissions
     */
    public static QBPermissions getObjectPermissions(String className, String customObjectId) throws QBResponseException {
        // The synchronous permissions lookup passes null request parameters to perform.
        QueryGetCustomObjectPermissions query = new QueryGetCustomObjectPermissions(new QBCustomObject(className, customObjectId));
        return query.perform(null);
    }

    /**
     * Get permissions of the object with *.<br/>
     * <b>Important:</b> method is not available with _public general read_ or _write_. Only with
     * _private read_ or _write_ permissions.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting permissions.
     * @return A result of getting object permissions
     */
    @Deprecated
    public static QBRequestCanceler getObjectPermissions(String className, String customObjectId, QBCallback callback) {
        return getObjectPermissions(className, customObjectId, callback, null);
    }

   /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(String className, String customObjectId, QBCallback callback,
            Object context) {
        return getObject(className, customObjectId, null, callback, context);
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    public static QBRequestCanceler getObject(String className, String customObjectId, QBEntityCallback<QBCustomObject> callback) {
        // The cast to List<Object> is required. Without it, null could also match the deprecated
        // (String, String, QBCallback, Object) overload.
        return getObject(className, customObjectId, (List<Object>) null, callback);
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(String className, String customObjectId, QBCallback callback) {
        return getObject(className, customObjectId, null, callback, null);
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param fieldsNames * for return
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(String className, String customObjectId,
            List<Object> fieldsNames, QBCallback callback, Object context) {
        // A QBCustomObject is built from the class name and ID only to carry them into the query.
        QueryGetCustomObject query = new QueryGetCustomObject(new QBCustomObject(className, customObjectId),
                false, fieldsNames);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param fieldsNames * for return
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    public static QBRequestCanceler getObject(String className, String customObjectId,
            List<Object> fieldsNames, QBEntityCallback<QBCustomObject> callback) {
        // A QBCustomObject is made from the class name and ID. The field list may be null.
        QueryGetCustomObject query = new QueryGetCustomObject(new QBCustomObject(className, customObjectId),
                false, fieldsNames);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param fieldsNames * for return
     * @return Object with the returned object.
     */
    public static QBCustomObject getObject(String className, String customObjectId,
            List<Object> fieldsNames) throws QBResponseException {
        // This is the synchronous form of the same query. It returns the object or throws
        // QBResponseException.
        QueryGetCustomObject query = new QueryGetCustomObject(new QBCustomObject(className, customObjectId),
                false, fieldsNames);
        return query.perform(null);
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @return Object with the returned object.
     */
    public static QBCustomObject getObject(String className, String customObjectId) throws QBResponseException {
        // The cast is required because three overloads take (String, String, X), where X is
        // List<Object>, QBEntityCallback or QBCallback. A bare null would match all three.
        return getObject(className, customObjectId, (List<Object>) null);
    }

    /**
     * Get object with specified * for the specified *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param fieldsNames * for return
     * @param callback Callback for getting object
     * @return Object with the returned object.
     */
    @Deprecated
    public static QBRequestCanceler getObject(String className, String customObjectId,
            List<Object> fieldsNames, QBCallback callback) {
        return getObject(className, customObjectId, fieldsNames, callback, null);
    }

    /**
     * Get objects with no specified * for the specific *.<br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, QBCallback callback) {
        return getObjects(className, callback, null);
    }

    /**
     * Get objects with no specified * for the specific *.<br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, QBCallback callback, Object context) {
        // This is the class-name-only query, with no request builder, so no field or filter rules
        // are sent.
        QueryGetCustomObjects query = new QueryGetCustomObjects(className);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get objects with no specified * for the specific *.<br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     */
    public static QBRequestCanceler getObjects(String className, QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        // No builder is set, so this query carries only the class name.
        QueryGetCustomObjects query = new QueryGetCustomObjects(className);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get objects with no specified * for the specific *.
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @throws QBResponseException
     */
    public static ArrayList<QBCustomObject> getObjects(String className) throws QBResponseException {
        // No builder is set and null request parameters go to perform.
        QueryGetCustomObjects queryGetCustomObjects = new QueryGetCustomObjects(className);
        return queryGetCustomObjects.perform(null);
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param fields List of fields' names
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, List<String> fields, QBCallback callback,
            Object context) {

        QueryGetCustomObjects query = new QueryGetCustomObjects(className);

        // The output list is attached only when it is non-null and non-empty. An empty list sends
        // the query exactly as if null were passed, with no request builder.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param fields List of fields' names
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    public static QBRequestCanceler getObjects(String className, List<String> fields, QBEntityCallback<ArrayList<QBCustomObject>> callback) {

        QueryGetCustomObjects query = new QueryGetCustomObjects(className);

        // Null or empty fields leave the query without a builder. Otherwise a new
        // QBRequestGetBuilder limits output to the listed fields.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param fields List of fields' names
     * @return The returned objects.
     */
    public static ArrayList<QBCustomObject> getObjects(String className, List<String> fields, Bundle params) throws QBResponseException {
        QueryGetCustomObjects query = new QueryGetCustomObjects(className);

        // This applies the same field rule as the asynchronous forms: the builder is attached only
        // when at least one field is named.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        // The caller's Bundle goes to perform as request parameters. Only this form and the
        // builder form of getObjects accept one.
        return query.perform(params);
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param fields List of fields' names
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, List<String> fields, QBCallback callback) {
        return getObjects(className, fields, callback, null);
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder, QBCallback callback) {
        return getObjects(className, qbCustomObjectRequestBuilder, callback, null);
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder,
            QBCallback callback, Object context) {

        QueryGetCustomObjects query = new QueryGetCustomObjects(className);
        // The caller's builder is attached as given, with no null or empty check here. Filtering,
        // sorting and limits all come from it.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);

        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting object
     * @return Callback with the returned objects.
     */
    public static QBRequestCanceler getObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder,
            QBEntityCallback<ArrayList<QBCustomObject>> callback) {

        QueryGetCustomObjects query = new QueryGetCustomObjects(className);
        // The builder is attached as given. A null builder leaves the query with no builder of its
        // own.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);

        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get objects with specified * for the specific *. <br/>
     * Request response always contains following *:<br/>
     * <br/> *. Object class name
     * <br/> *. Record identifier
     * <br/> *. Record position rank
     * <br/> *. Creation date of the record
     * <br/> *. Last update date of the record
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @return The returned objects.
     */
    public static ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder, Bundle params)
            throws QBResponseException {

        QueryGetCustomObjects query = new QueryGetCustomObjects(className);
        // The builder must be attached before perform, since perform sends the query with whatever
        // builder is set at that moment.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);

        // The Bundle is forwarded unchanged as the request parameters of perform.
        return query.perform(params);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            QBCallback callback) {
        return getObjectsByIds(className, coIDs, callback, null);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return QBRequestCanceler Canceler used for stop request executing
     */    
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        // The cast keeps this call on the (List<String>, QBEntityCallback) form. The deprecated
        // (QBCallback, Object) form also takes four arguments.
        return getObjectsByIds(className, coIDs, (List<String>) null, callback);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            QBCallback callback, Object context) {
        return getObjectsByIds(className, coIDs, null, callback, context);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            List<String> fields, QBCallback callback) {
        return getObjectsByIds(className, coIDs, fields, callback, null);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return Callback with the returned objects.
     */
    @Deprecated
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            List<String> fields, QBCallback callback, Object context) {

        // This constructor takes the ID list as well as the class name, so the query fetches those
        // records and not the whole class.
        QueryGetCustomObjects query = new QueryGetCustomObjects(className, coIDs);

        // This follows the same rule as getObjects: fields are applied only when the list has
        // elements. The ID list is already part of the query.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @param callback Callback for getting objects
     * @return Callback with the returned objects.
     */
    public static QBRequestCanceler getObjectsByIds(String className, StringifyArrayList<String> coIDs,
            List<String> fields, QBEntityCallback<ArrayList<QBCustomObject>> callback) {

        // The query is limited to the given IDs. Fields are applied below only when present.
        QueryGetCustomObjects query = new QueryGetCustomObjects(className, coIDs);

        // The field list is applied only when non-empty. Null and empty lists give the same
        // request.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @return The returned objects.
     */
    public static ArrayList<QBCustomObject> getObjectsByIds(String className, StringifyArrayList<String> coIDs, List<String> fields)
            throws QBResponseException {
        // This is the synchronous form of the ID lookup. It throws QBResponseException on failure.
        QueryGetCustomObjects query = new QueryGetCustomObjects(className, coIDs);

        // The builder is set before perform. With no fields, the request is defined by the class
        // name and IDs alone.
        if (fields != null && fields.size() > 0) {
            QBRequestGetBuilder qbCustomObjectRequestBuilder = new QBRequestGetBuilder();
            qbCustomObjectRequestBuilder.output(fields);
            query.setRequestBuilder(qbCustomObjectRequestBuilder);
        }

        return query.perform(null);
    }

    /**
     * Get objects with specified * for the specific * by
     * ids.
     *
     * @param className Object class name
     * @param coIDs IDs of objects to be obtained
     * @return The returned objects.
     */
    public static ArrayList<QBCustomObject> getObjectsByIds(String className, StringifyArrayList<String> coIDs)
            throws QBResponseException {
        // The cast picks the synchronous field-list form. Without it, null also fits the
        // QBCallback and QBEntityCallback three-argument overloads.
        return getObjectsByIds(className, coIDs, (List<String>) null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Update /////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Update object by id
     *
     * @param object Object to be updated. Must contain id of record to
     *               be updated in customObjectId *
     * @param callback Callback for updating records
     */
    @Deprecated
    public static QBRequestCanceler updateObject(QBCustomObject object, QBCallback callback) {
        return updateObject(object, callback, null);
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object Object to be updated. Must contain id of record to
     *               be updated in customObjectId *
     * @param callback Callback for updating records
     */
    @Deprecated
    public static QBRequestCanceler updateObject(QBCustomObject object, QBCallback callback,
            Object context) {
        // The builder is null, so only the object's own fields drive the update.
        return updateObject(object, null, callback, context);
    }
    
    /**
     * Update object by id
     *
     * @param object Object to be updated. Must contain id of record to
     *               be updated in customObjectId *
     * @param builder Request updated object builder
     * @param callback Callback for updating records
     */
    @Deprecated
    public static QBRequestCanceler updateObject(QBCustomObject object, QBRequestUpdateBuilder builder,
            QBCallback callback) {
        return updateObject(object, builder, callback, null);
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object Object to be updated. Must contain id of record to
     *               be updated in customObjectId *
     * @param builder Request updated object builder
     * @param callback Callback for updating records
     */
    @Deprecated
    public static QBRequestCanceler updateObject(QBCustomObject object, QBRequestUpdateBuilder builder, QBCallback callback,
            Object context) {
        QueryUpdateCustomObject query = new QueryUpdateCustomObject(object);
        // The builder may be null, because the shorter overloads pass null. It is attached before
        // the request is started.
        query.setRequestBuilder(builder);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object Object to be updated. Must contain id of record to
     *               be updated in customObjectId *
     * @param builder Request updated object builder
     * @param callback Callback for updating records
     */
    public static QBRequestCanceler updateObject(QBCustomObject object, QBRequestUpdateBuilder builder, QBEntityCallback<QBCustomObject> callback) {
        QueryUpdateCustomObject query = new QueryUpdateCustomObject(object);
        // The builder may be null here, as updateObject(object, callback) passes null explicitly.
        query.setRequestBuilder(builder);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object  Object to be updated. Must contain id of record to be updated in  customObjectId *
     * @param builder Request updated object builder
     * @return updated object
     * @throws QBResponseException Throws exception.
     */
    public static QBCustomObject updateObject(QBCustomObject object, QBRequestUpdateBuilder builder) throws QBResponseException {
        QueryUpdateCustomObject query = new QueryUpdateCustomObject(object);
        // The builder may be null, as updateObject(object) passes null explicitly.
        query.setRequestBuilder(builder);
        return query.perform(null);
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object Object to be updated. Must contain id of record to be updated in  customObjectId *
     * @return updated object
     * @throws QBResponseException Throws exception.
     */
    public static QBCustomObject updateObject(QBCustomObject object) throws QBResponseException {
        // The cast is required because updateObject(QBCustomObject, X) exists for QBCallback,
        // QBEntityCallback and QBRequestUpdateBuilder. A null builder means the object is updated
        // with no extra update rules.
        return updateObject(object, (QBRequestUpdateBuilder)null);
    }

    /**
     * Update object by id. <b>Note</b>: the following * are not supported
     * for the update method:<br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param object Object to be updated. Must contain id of record to be updated in  customObjectId *
     * @param callback Callback for updating records
     */
    public static QBRequestCanceler updateObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        // The cast selects the builder overload. With a bare null, the call could also resolve to
        // the deprecated (QBCallback, Object) form.
        return updateObject(object, (QBRequestUpdateBuilder)null, callback);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// Update Batch mode //////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Update objects batch mode.<br/>
     * If some of the provided by objects do not present on the server,
     * they will not be updated. <b>Note</b>: the following * are not supported
     * for the update batch method: <br/>
     * User's ID<br/>
     * Creation date<br/>
     * Last update date<br/>
     * Class name<br/>
     *
     * @param list List of objects to updated. All of <b>this</b>
     *             objects must contain not-null customObjectId *.
     * @param callback Callback with
     *                 {@link com.quickblox.core.QBCallback QBCallback}.
     */
    @Deprecated
    public static QBRequestCanceler updateObjects(List<QBCustomObject> list, QBCallback callback, Object context) {
        QueryUpdateCustomObjects query = new QueryUpdateCustomObjects(list);
        // Batch update attaches the record parameter decorator just as batch create does. A fresh
        // decorator is made for each query.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Update objects batch mode.<br/>
     * If some of the provided by objects do not present on the server,
     * they will not be updated.<br/>
     *
     * @param list List of objects to updated. All of <b>this</b>
     *             objects must contain not-null customObjectId *.
     * @param callback Callback with
     *                 {@link com.quickblox.core.QBEntityCallback QBEntityCallback}.
     */
    public static QBRequestCanceler updateObjects(List<QBCustomObject> list, QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        QueryUpdateCustomObjects query = new QueryUpdateCustomObjects(list);
        // The decorator is attached before the request is started. Leaving it out would make this
        // form differ from the other batch updates.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Update objects batch mode.<br/>
     * If some of the provided by objects do not present on the server,
     * they will not be updated.<br/>
     *
     * @param list List of objects to updated. All of <b>this</b>
     *             objects must contain not-null customObjectId *.
     */
    public static ArrayList<QBCustomObject> updateObjects(List<QBCustomObject> list, Bundle params) throws QBResponseException {
        QueryUpdateCustomObjects query = new QueryUpdateCustomObjects(list);
        // The synchronous batch update uses the same decorator and also forwards the caller's
        // Bundle as request parameters.
        query.setQbAbsParamDecorator(new QBRecordParameterQueryDecorator());
        return query.perform(params);
    }

    /**
     * Update objects batch mode.<br/> If some of the provided by
     * objects do not present on the server, they will not be updated.<br/>
     *
     * @param list List of objects to updated. All of <b>this</b>
     *             objects must contain not-null customObjectId *.
     * @param callback Callback with
     *                 {@link com.quickblox.core.QBCallback QBCallback}.
     */
    @Deprecated
    public static QBRequestCanceler updateObjects(List<QBCustomObject> list, QBCallback callback) {
        return updateObjects(list, callback, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Delete /////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Delete object from specific * by *.
     *
     * @param className Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObject(String className, String customObjectId, QBCallback callback) {
        return deleteObject(className, customObjectId, callback, null);
    }

    /**
     * Delete object.
     *
     * @param customObject Object to delete
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObject(QBCustomObject customObject, QBCallback callback) {
        // The object must not be null, because it is dereferenced here. Its ID is turned into text
        // so that this path shares the (String, String) delete overload.
        return deleteObject(customObject.getClassName(), String.valueOf(customObject.getCustomObjectId()), callback, null);
    }

    /**
     * Delete object from specific * by *.
     *
     * @param customObject Object to delete
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObject(QBCustomObject customObject, QBCallback callback, Object context) {
        // The object must not be null. Class name and ID are read from it and handed to the
        // string-based delete together with the context.
        return deleteObject(customObject.getClassName(), String.valueOf(customObject.getCustomObjectId()), callback, context);
    }

    /**
     * Delete object from specific * by *.
     *
     * @param claasName Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObject(String claasName, String customObjectId, QBCallback callback, Object context) {
        // A single ID is wrapped in a one-element list so that single deletes reuse the list-based
        // delete query. For example, ID "a1" becomes the list ["a1"].
        StringifyArrayList<String> customObjectIds = new StringifyArrayList<String>();
        customObjectIds.add(customObjectId);
        QueryDeleteCustomObject query = new QueryDeleteCustomObject<String>(claasName, customObjectIds);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Delete object from specific * by *.
     *
     * @param claasName Object class name
     * @param customObjectId Custom object's ID
     * @param callback Callback for deleting objects
     */
    public static QBRequestCanceler deleteObject(String claasName, String customObjectId, QBEntityCallback callback) {
        // As in the deprecated form, one ID becomes a one-element list before the delete query is
        // built.
        StringifyArrayList<String> customObjectIds = new StringifyArrayList<String>();
        customObjectIds.add(customObjectId);
        QueryDeleteCustomObject query = new QueryDeleteCustomObject<String>(claasName, customObjectIds);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Delete object.
     *
     * @param customObject Object to delete
     * @param callback Callback for deleting objects
     */
    public static QBRequestCanceler deleteObject(QBCustomObject customObject, QBEntityCallback callback) {
        // The object must not be null. Like the deprecated forms, this one delegates to the
        // string-based delete with the ID converted by String.valueOf.
        return deleteObject(customObject.getClassName(), String.valueOf(customObject.getCustomObjectId()), callback);
    }

    /**
     * Delete object from specific * by *.
     *
     * @param claasName Object class name
     * @param customObjectId Custom object's ID
     */
    public static void deleteObject(String claasName, String customObjectId) throws QBResponseException {
        // This is the same one-element list as the asynchronous forms, but the request is run
        // synchronously.
        StringifyArrayList<String> customObjectIds = new StringifyArrayList<String>();
        customObjectIds.add(customObjectId);
        QueryDeleteCustomObject query = new QueryDeleteCustomObject<String>(claasName, customObjectIds);
        // The result of perform is discarded. Failures still reach the caller as
        // QBResponseException.
        query.perform(null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// Delete Batch mode //////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Delete objects batch mode. Please note that non-existent objects will not
     * require an error and successful delete response
     * will be returned by the server.
     *
     * @param claasName Object class name
     * @param customObjectIds Custom object's ID
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObjects(String claasName, StringifyArrayList<String> customObjectIds,
            QBCallback callback) {
        return deleteObjects(claasName, customObjectIds, callback, null);
    }

    /**
     * Delete objects batch mode. Please note that non-existent objects will not
     * require an error and successful delete response
     * will be returned by the server.
     *
     * @param claasName Objects class name
     * @param customObjectIds Custom objects ID
     * @param callback Callback for deleting objects
     */
    @Deprecated
    public static QBRequestCanceler deleteObjects(String claasName, StringifyArrayList<String> customObjectIds,
            QBCallback callback, Object context) {
        // The deprecated batch delete sends the whole ID list through the same query class that
        // single deletes use with a one-element list.
        QueryDeleteCustomObject query = new QueryDeleteCustomObject<String>(claasName, customObjectIds);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Delete objects batch mode. Please note that non-existent objects will not
     * require an error and successful delete response
     * will be returned by the server.
     *
     * @param claasName Objects class name
     * @param customObjectIds Custom objects ID
     * @param callback Callback for deleting objects
     */
    public static QBRequestCanceler deleteObjects(String claasName, StringifyArrayList<String> customObjectIds,
            QBEntityCallback<ArrayList<String>> callback) {
        // This uses the batch delete query, whose result fits the ArrayList<String> callback. The
        // variable has the single-delete type, so QueryDeleteCustomObjects must be assignable to
        // QueryDeleteCustomObject for this line to compile.
        QueryDeleteCustomObject query = new QueryDeleteCustomObjects(claasName, customObjectIds);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Delete objects batch mode. Please note that non-existent objects will not
     * require an error and successful delete response
     * will be returned by the server.
     *
     * @param claasName Objects class name
     * @param customObjectIds Custom objects ID
     * @throws QBResponseException errors
     */
    public static ArrayList<String> deleteObjects(String claasName, StringifyArrayList<String> customObjectIds,
            Bundle params) throws QBResponseException {
        // The Bundle is forwarded to perform as the request parameters.
        QueryDeleteCustomObjects query = new QueryDeleteCustomObjects(claasName, customObjectIds);
        return query.perform(params);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// Count ///////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Deprecated
    public static QBRequestCanceler countObjects(String className, QBCallback callback, Context context) {
        // The context here is typed as Context, unlike the Object context of the other deprecated
        // groups. The builder is null.
        return countObjects(className, null, callback, context);
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param callback Callback for getting count of objects
     */
    @Deprecated
    public static QBRequestCanceler countObjects(String className, QBCallback callback) {
        // This forwards with no builder and no context.
        return countObjects(className, null, callback, null);
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting count of objects
     */
    @Deprecated
    public static QBRequestCanceler countObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder,
            QBCallback callback) {
        return countObjects(className, qbCustomObjectRequestBuilder, callback, null);
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting count of objects
     */
    @Deprecated
    public static QBRequestCanceler countObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder,
            QBCallback callback, Context context) {
        QueryCountCustomObject query = new QueryCountCustomObject(className);
        // The builder is attached as given and may be null, since the shorter count overloads pass
        // null.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback, context));
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     * @param callback Callback for getting count of objects
     */
    public static QBRequestCanceler countObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder,
            QBEntityCallback<Integer> callback) {
        QueryCountCustomObject query = new QueryCountCustomObject(className);
        // This uses the same builder rule as the deprecated count: it is attached as given, nulls
        // included.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);
        return new QBRequestCanceler(query.performAsyncWithCallback(callback));
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param qbCustomObjectRequestBuilder Builder with specified * and
     *                                     limit
     */
    public static int countObjects(String className, QBRequestGetBuilder qbCustomObjectRequestBuilder)
            throws QBResponseException {
        QueryCountCustomObject query = new QueryCountCustomObject(className);
        // The builder may be null, which countObjects(String) relies on. The count comes back as
        // an int.
        query.setRequestBuilder(qbCustomObjectRequestBuilder);
        return query.perform(null);
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     */
    public static int countObjects(String className) throws QBResponseException {
        // The cast is required because countObjects(String, X) also exists for QBCallback and
        // QBEntityCallback<Integer>. A null builder counts with no filter set by this call.
        return countObjects(className, (QBRequestGetBuilder)null);
    }

    /**
     * Count of specific * for the specific *.
     *
     * @param className Object class name
     * @param callback Callback for getting count of objects
     */
    public static QBRequestCanceler countObjects(String className, QBEntityCallback<Integer> callback) {
        // No cast is needed here. The QBEntityCallback<Integer> argument alone separates this call
        // from the deprecated QBCallback form, and both forms take the builder in the second
        // position.
        return countObjects(className, null, callback);
    }
}
