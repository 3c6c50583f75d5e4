/*
 * Builds the API request URLs by joining string resources. Each URL is the server base URL, a
 * resource path, usually the locale, and a format suffix, followed by the token as the query
 * string. Every method reads the resources from the Context it is given on each call, so changing
 * one resource changes every URL built from it. The two preview URLs work differently: they
 * substitute the lesson id into a pattern with String.format and append no token.
 */
package com.ixbetro.interneturok.core.api;

import android.content.Context;

import com.jaltatra.dk.http.protocol.Http;
import com.ixbetro.interneturok.core.R;

import java.util.List;

public final class ApiConfig {
    /**
     * Private constructor: the class only holds static URL builders.
     */
    private ApiConfig() {
    }

    /**
     * Lesson list URL: base, lessons path and locale, then "?" and the token; unlike the search
     * URL, no dot-json suffix is inserted.
     */
    public static String getLessonsUrl(Context context) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url)
                + context.getString(R.string.api__locale) + "?"
                + context.getString(R.string.api__token);
    }

    /**
     * The search text goes through Http.encode and is substituted into the search pattern resource
     * with String.format. That part is joined to the token query with "&".
     */
    public static String getLessonsSearchUrl(Context context, String textPattern) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url)
                + context.getString(R.string.api__locale)
                + context.getString(R.string.api__dot_json) + "?"
                + context.getString(R.string.api__token) + "&"
                + String.format(context.getString(R.string.api__search_pattern),
                Http.encode(textPattern));
    }

    public static String getTopLessonsUrl(Context context) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url)
                + context.getString(R.string.api__locale)
                + context.getString(R.string.api__top_lessons_url) + "?"
                + context.getString(R.string.api__token);
    }

    public static String getNewLessonsUrl(Context context) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url)
                + context.getString(R.string.api__locale)
                + context.getString(R.string.api__new_lessons_url) + "?"
                + context.getString(R.string.api__token);
    }

    public static String getSubjectsUrl(Context context) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__subjects_url)
                + context.getString(R.string.api__locale)
                + context.getString(R.string.api__full_json) + "?"
                + context.getString(R.string.api__token);
    }

    /**
     * The schedule id becomes its own path segment after the schedules path, so id 12 gives
     * ".../12" followed by the full-json suffix; no locale part is added.
     */
    public static String getScheduleUrl(Context context, int id) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__schedules_url) + "/" + id
                + context.getString(R.string.api__full_json) + "?"
                + context.getString(R.string.api__token);
    }

    /**
     * The lesson id is a path segment followed by the dot-json suffix; the questions URL below
     * uses the same shape with the questions-json suffix.
     */
    public static String getLessonInfoUrl(Context context, int lessonId) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url) + "/" + lessonId
                + context.getString(R.string.api__dot_json) + "?"
                + context.getString(R.string.api__token);
    }

    public static String getQuestionsUrl(Context context, int lessonId) {
        return context.getString(R.string.api__server_url)
                + context.getString(R.string.api__lessons_url) + "/" + lessonId
                + context.getString(R.string.api__questions_json) + "?"
                + context.getString(R.string.api__token);
    }

    /**
     * The lesson id is formatted into the preview pattern resource, which needs a specifier that
     * takes an int; no token is appended.
     */
    public static String getBigPreviewUrl(Context context, int lessonId) {
        return String.format(
                context.getString(R.string.api__server_url)
                        + context.getString(R.string.api__lessons_url)
                        + context.getString(R.string.api__big_preview_url_pattern),
                lessonId);
    }

    public static String getSmallPreviewUrl(Context context, int lessonId) {
        return String.format(
                context.getString(R.string.api__server_url)
                        + context.getString(R.string.api__lessons_url)
                        + context.getString(R.string.api__small_preview_url_pattern),
                lessonId);
    }

    /**
     * Each id is followed by a comma, so ids [3, 7] give "3,7," and an empty list gives an empty
     * string. That text is substituted into the ids pattern through getString's format argument.
     */
    public static String getLessonsLastmodUrl(Context context, List<Integer> ids) {

        StringBuilder paramString = new StringBuilder();
        for (Integer id : ids)
            paramString.append(id).append(",");

        return String.format(
                context.getString(R.string.api__server_url)
                        + context.getString(R.string.api__lessons_url)
                        + context.getString(R.string.api__lastmod_url)
                        + context.getString(R.string.api__dot_json) + "?"
                        + context.getString(R.string.api__token) + "&"
                        + context.getString(R.string.api__ids_pattern, paramString.toString()));
    }
}
