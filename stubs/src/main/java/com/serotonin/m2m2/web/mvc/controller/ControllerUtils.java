/* Stand-in for the host platform (stubs/: no registry serves it). Locale and login for controllers. */
package com.serotonin.m2m2.web.mvc.controller;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.vo.User;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ControllerUtils {
    public static Locale getLocale(HttpServletRequest request) {
        return request.getLocale();
    }

    /** Checks the users table; on success keeps the user in the session and returns it as data "user". */
    public static ProcessResult tryLogin(HttpServletRequest request, String username, String password) {
        ProcessResult result = new ProcessResult();
        Translations translations = Translations.getTranslations(getLocale(request));
        if (username == null || username.trim().isEmpty()) {
            result.addMessage(translations.translate("login.validation.noUsername"));
            return result;
        }
        User user = new UserDao().getUser(username);
        if (user == null || !user.getPassword().equals(UserDao.hash(password == null ? "" : password)))
            result.addMessage(translations.translate("login.validation.invalidLogin"));
        else if (user.isDisabled())
            result.addMessage(translations.translate("login.validation.accountDisabled"));
        else {
            Common.setUser(request, user);
            result.getData().put("user", user);
        }
        return result;
    }
}
