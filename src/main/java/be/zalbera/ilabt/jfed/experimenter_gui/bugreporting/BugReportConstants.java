package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsConstants;

import javax.xml.namespace.QName;

/**
 * Element and attribute names of the XML bug report read by {@link BugReportReader}. Like the calls inside it
 * (see {@link SerializableApiCallDetailsConstants}, whose "call" and "exception" names it shares), the names have
 * no namespace.
 * <pre>
 * bugreport
 *   description, email, version, environment, reporter_credential, loggedin_user_info, preferences, screenshot (Base64 PNG)
 *   calls / call*                                   (call: see SerializableApiCallDetailsConstants, attribute id)
 *   stitching_reports / job_report* / title, states / state* / name, final_status, start, end (ISO offset date-times),
 *       log_entries / log_entry* / type, text, time_ms, exception
 *       task_executions / task_execution* (attributes id, name, status, task_class, start, end) / call_ref* (attribute id)
 *   log / logline* / level, classname, datetime (ISO offset date-time), time (ms), threadname, message, exception
 *   connectivity_tests / connectivity_test* / name, status, message, exception
 *   slices / slice* / slice_urn, current_status, sliver* / sliver_urn, current_status, sliver_status,
 *       components / component*, error* (text; attributes timestamp, sliver_urn, component_urn)
 * </pre>
 */
public final class BugReportConstants {
    private BugReportConstants() {
    }

    public static final QName Q_BUGREPORT = new QName("bugreport");
    public static final QName Q_DESCRIPTION = new QName("description");
    public static final QName Q_EMAIL = new QName("email");
    public static final QName Q_VERSION = new QName("version");
    public static final QName Q_ENVIRONMENT = new QName("environment");
    public static final QName Q_REPORTER_CREDENTIAL = new QName("reporter_credential");
    public static final QName Q_LOGGEDIN_USER_INFO = new QName("loggedin_user_info");
    public static final QName Q_PREFERENCES = new QName("preferences");
    public static final QName Q_SCREENSHOT = new QName("screenshot");

    public static final QName Q_CALLS = new QName("calls");
    public static final QName Q_CALL = SerializableApiCallDetailsConstants.Q_CALL;

    public static final QName Q_STITCHING_REPORTS = new QName("stitching_reports");
    public static final QName Q_JOB_REPORTS = new QName("job_reports");
    public static final QName Q_JOB_REPORT = new QName("job_report");
    public static final QName Q_TITLE = new QName("title");
    public static final QName Q_STATES = new QName("states");
    public static final QName Q_STATE = new QName("state");
    public static final QName Q_STATESTATE = new QName("final_status");
    public static final QName Q_START = new QName("start");
    public static final QName Q_END = new QName("end");
    public static final QName Q_LOGENTRIES = new QName("log_entries");
    public static final QName Q_LOGENTRY = new QName("log_entry");
    public static final QName Q_TYPE = new QName("type");
    public static final QName Q_TEXT = new QName("text");
    public static final QName Q_TIME_IN_MS = new QName("time_ms");
    public static final QName Q_TASK_EXECUTIONS = new QName("task_executions");
    public static final QName Q_TASK_EXECUTION = new QName("task_execution");
    public static final QName Q_ID = new QName("id");
    public static final QName Q_TASK_CLASS = new QName("task_class");
    public static final QName Q_CALL_REF = new QName("call_ref");
    public static final QName Q_CALL_REF_ID = new QName("id");

    public static final QName Q_LOG = new QName("log");
    public static final QName Q_LOGLINE = new QName("logline");
    public static final QName Q_LEVEL = new QName("level");
    public static final QName Q_CLASSNAME = new QName("classname");
    public static final QName Q_DATETIME = new QName("datetime");
    public static final QName Q_TIME = new QName("time");
    public static final QName Q_THREADNAME = new QName("threadname");
    public static final QName Q_MESSAGE = new QName("message");
    public static final QName Q_EXCEPTION = SerializableApiCallDetailsConstants.Q_EXCEPTION;

    public static final QName Q_CONNECTIVITY_TESTS = new QName("connectivity_tests");
    public static final QName Q_CONNECTIVITY_TEST = new QName("connectivity_test");
    public static final QName Q_NAME = new QName("name");
    public static final QName Q_STATUS = new QName("status");

    public static final QName Q_SLICES = new QName("slices");
    public static final QName Q_SLICE = new QName("slice");
    public static final QName Q_SLICE_URN = new QName("slice_urn");
    public static final QName Q_CURRENT_STATUS = new QName("current_status");
    public static final QName Q_SLIVER = new QName("sliver");
    public static final QName Q_SLIVER_URN = new QName("sliver_urn");
    public static final QName Q_SLIVER_STATUS = new QName("sliver_status");
    public static final QName Q_COMPONENTS = new QName("components");
    public static final QName Q_COMPONENT = new QName("component");
    public static final QName Q_ERROR = new QName("error");
    public static final QName Q_TIMESTAMP = new QName("timestamp");
    public static final QName Q_COMPONENT_URN = new QName("component_urn");
}
