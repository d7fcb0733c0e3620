/* Stand-in for the host platform (stubs/: no registry serves it). The host's shared state. */
package com.serotonin.m2m2;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.vo.User;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Common {
    public static String MA_HOME;
    public static DatabaseProxy databaseProxy;
    public static final RuntimeManager runtimeManager = new RuntimeManager();

    public interface TimePeriods {
        int SECONDS = 1, MINUTES = 2, HOURS = 3, DAYS = 4, WEEKS = 5, MONTHS = 6, YEARS = 7;
    }

    public static User getUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (User) session.getAttribute("sessionUser");
    }

    public static void setUser(HttpServletRequest request, User user) {
        request.getSession().setAttribute("sessionUser", user);
    }

    public static Translations getTranslations() {
        return Translations.getTranslations(Locale.getDefault());
    }
}
