/*
 * Implements a JAAS login module that checks passwords through message exchanges instead of a
 * local store. login asks the callback handler for a ComponentManager and starts the
 * MessageSession on it. It then prompts for a name and password, sends the password through
 * FirstPasswordTask, and after three failures moves to a second password checked by
 * SecondPasswordTask. It stops and destroys the session whether the prompt loop succeeds, fails or
 * throws. The two principals it prepares are added to the Subject by commit and removed by abort
 * or logout, and every prompt, choice and recovery URL goes to the user as a callback.
 */
package com.ralmelix.ui.login;

import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.ralmelix.ui2.MessageSession;

import com.b.component.ComponentManager;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class PasswordLoginModule extends MessageSession implements LoginModule
{
    public static final int MIN_PASSWORD_LENGTH = 4;

    /**
     * A null password raises IllegalArgumentException, and one shorter than MIN_PASSWORD_LENGTH
     * raises a MessageException carrying that minimum. For example, 3 characters fail and 4 pass.
     * login catches the MessageException and shows it without counting an attempt.
     */
    public static void validatePassword(String loginName, char[] password)
    {
        if (password == null) throw new IllegalArgumentException("Password cannot be null");
        if (password.length < MIN_PASSWORD_LENGTH)
        {
            throw new MessageException("NGAdvancedFeature.8", MIN_PASSWORD_LENGTH);
        }
    }

    /**
     * Local validation runs first, so a too-short password is never sent; the exchange is then
     * awaited with a five-second limit.
     */
    public boolean checkPassword(String username, char[] password)
    {
        validatePassword(username, password);
        firstPasswordTask.verifyPassword(password);
        boolean verify = firstPasswordTask.isSuccess();
        return verify;
    }

    /**
     * Unlike checkPassword this skips length validation; a null second password is simply a
     * failure.
     */
    public boolean checkRetryPassword(String username, char[] password)
    {
        if (password != null)
        {
            secondAttempt.submitPassword(password);
            return secondAttempt.isSuccess();
        }
        else
        {
            return false;
        }
    }

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected Map options;
    protected Map sharedState;

    protected boolean debug;

    /**
     * login sets authenticated and commit sets committed once the principals are added. abort uses
     * the pair to tell a pending login from a finished one.
     */
    protected boolean authenticated;
    protected boolean committed;

    protected String username;
    /**
     * Holds the accepted password only after a successful check; clearState overwrites it with
     * spaces before dropping it.
     */
    protected char[] password;
    protected Principal[] principals;

    /**
     * Both exchanges are registered with the session at construction; login uses them only after
     * create and start.
     */
    private FirstPasswordTask firstPasswordTask = addExchange(new FirstPasswordTask());
    private SecondPasswordTask secondAttempt = addExchange(new SecondPasswordTask());

    /**
     * Caps first-password tries and second-password tries at three each.
     */
    private static final int MAX_ATTEMPTS = 3;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
        this.sharedState = sharedState;

        // Any value but "true" in any case, including an absent key, leaves debug off.
        String temp = (String)options.get("debug");
        this.debug = "true".equalsIgnoreCase(temp);

        if (isDebug()) waitFor(this);
    }

    public final boolean isDebug()
    {
        return debug;
    }

    @Override
    public boolean login() throws LoginException
    {
        // The handler must supply a ComponentManager; the session is created on it and started
        // before any password is sent.
        ManagerCallback mcb = new ManagerCallback();
        handleCallback(mcb);
        create(mcb.getManager());

        start();

        log.debug("login");

        if (callbackHandler == null) throw new LoginException("No CallbackHandler to garner authentication information from the user");

        NameCallback nameCallBack = new NameCallback(messages.getString("NGLoginWindow.1"));
        PasswordCallback passCallBack = new PasswordCallback(messages.getString("NGSecurityWindow.0"), true);

        Callback[] callbacks = new Callback[]{ nameCallBack, passCallBack };

        // The loop ends on success, after the third failed first password (the second-password
        // phase runs inside that pass), or when the user picks the recovery URL.
        int attempts = 0;
        while(!authenticated && attempts<MAX_ATTEMPTS)
        {
            try
            {
                authenticated = false;

                callbackHandler.handle(callbacks);

                try
                {
                    username = nameCallBack.getName();
                    char[] tmpPassword = passCallBack.getPassword();
                    // A null password means the handler cancelled. This LoginException is not a
                    // MessageException, so the outer catch wraps it, shuts the session down and
                    // rethrows.
                    if (tmpPassword == null) throw new LoginException("login.cancelled");

                    authenticated = checkPassword(username, tmpPassword);
                    if (authenticated)
                    {
                        password = tmpPassword;
                    }
                    else
                    {
                        // Failures one and two offer retry or recovery. On the third, attempts
                        // becomes 3 and the second-password prompt runs instead.
                        if (++attempts<MAX_ATTEMPTS)
                        {
                            // Index 0 is retry and also the default, so only index 1 opens the
                            // recovery URL; anything else loops back to the prompt.
                            int confirm = showConfirmation(messages.getString("NGSecurityManager.1"), ConfirmationCallback.WARNING, messages.getString("general.retry"), messages.getString("general.demande"));
                            if (confirm == 1)
                            {
                                showUrl(messages.getString("mdp.url"));
                                // showing the recovery URL ends the login attempt
                                break;
                            }
                        }
                        else
                        {
                            // The second prompt uses its own callback type so the handler can tell
                            // it from the first.
                            SecondPasswordCallback secondPasswordCallback = new SecondPasswordCallback(messages.getString("NGQuestionWindow.1"), true);
                            Callback[] secondPasswordCallbacks = new Callback[]{ secondPasswordCallback };

                            int secondPasswordAttempts = 0;
                            // After the first two second-password failures the user may retry or
                            // open the URL, and the third ends with a quit-or-recover choice. The
                            // outer loop then stops because attempts is already 3.
                            while(!authenticated && secondPasswordAttempts<MAX_ATTEMPTS)
                            {
                                callbackHandler.handle(secondPasswordCallbacks);
                                char[] secondPassword = secondPasswordCallback.getPassword();

                                if (secondPassword == null)  throw new LoginException("login.cancelled");

                                authenticated = checkRetryPassword(username, secondPassword);
                                if (!authenticated)
                                {
                                    if (++secondPasswordAttempts<MAX_ATTEMPTS)
                                    {
                                        int confirm = showConfirmation(messages.getString("NGSecurityManager.2"), ConfirmationCallback.WARNING, messages.getString("general.retry"), messages.getString("general.demande"));
                                        if (confirm == 1)
                                        {
                                            showUrl(messages.getString("mdp.url"));
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        int confirm = showConfirmation(messages.getString("NGSecurityManager.5"), ConfirmationCallback.WARNING, messages.getString("general.quit"), messages.getString("general.demande"));
                                        if (confirm == 1) showUrl(messages.getString("mdp.url"));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (MessageException e)
                {
                    // Formats the validation message with its arguments, such as the minimum
                    // length, and prompts again without counting the attempt.
                    showLoginError(e);
                }
            }
            catch (Exception e)
            {
                // The new exception keeps the original class name and message in its text and the
                // original as its cause. The session is stopped and destroyed before it leaves
                // login.
                LoginException e1 = new LoginException(e.getClass().getName()+": "+e.getMessage());
                e1.initCause(e);
                stop();
                destroy();
                throw e1;
            }
            finally
            {
                // Runs after every pass, wiping the handler's stored copy before the next prompt
                // or exit. The accepted value kept in password is the separate copy returned by
                // getPassword.
                passCallBack.clearPassword();
            }
        }

        log.debug("success: {}", authenticated);

        if (authenticated)
        {
            // Two principals are prepared here, one for the entered name and a fixed "parents"
            // one; commit attaches them to the Subject.
            principals = new UserPrincipal[]{new UserPrincipal(username), new UserPrincipal("parents")};
            stop();
            destroy();
        }
        else
        {
            stop();
            destroy();
            throw new LoginException("Authentication failed");
        }

        return authenticated;
    }

    private int showConfirmation(String prompt, int messageType, String... options)
    {
        // The first option is the default, and the handler's selected index is returned.
        ConfirmationCallback cb = new ConfirmationCallback(prompt, messageType, options, 0);
        handleCallback(cb);
        return cb.getSelectedIndex();
    }

    private void showLoginError(MessageException e)
    {
        // The exception's message is used as a resource key and formatted with its arguments into
        // a warning.
        handleCallback(new TextOutputCallback(TextOutputCallback.WARNING, messages.getFormattedString(e.getMessage(), e.getArguments())));
    }

    private void showUrl(String url)
    {
        handleCallback(new UrlCallback(url));
    }

    /**
     * Any handler failure, such as an IOException or UnsupportedCallbackException, is rethrown as
     * an unchecked FormattedException naming the callback.
     */
    private void handleCallback(Callback callback)
    {
        try
        {
            callbackHandler.handle(new Callback[]{callback});
        }
        catch (Exception e)
        {
            throw new FormattedException("Error while processing " + callback, e);
        }
    }

    @Override
    public boolean commit() throws LoginException
    {
        // Returns false with no change when login failed; otherwise a read-only Subject is
        // rejected before any principal is added.
        if (authenticated)
        {
            if (subject.isReadOnly()) throw new LoginException("Subject is ReadOnly");
            try
            {
                if (principals != null)
                {
                    for (Principal principal : principals)
                    {
                        // UserPrincipal compares by name, so a principal whose name is already
                        // present is not added again.
                        if (!subject.getPrincipals().contains(principal))
                        {
                            subject.getPrincipals().add(principal);
                        }
                    }
                }
                // Name and password are wiped once the principals are in place, so they do not
                // outlive a successful commit.
                clearState();
                if (isDebug()) logSubject(subject);

                committed = true;
            }
            catch (Throwable t)
            {
                if (isDebug()) log.error("Could not commit login", t);
                throw new LoginException(t.toString());
            }
        }
        return authenticated;
    }

    @Override
    public boolean abort() throws LoginException
    {
        if (isDebug()) log.debug("aborted authentication attempt.");

        // Follows the three JAAS cases. A failed login only clears state, a successful but
        // uncommitted one is forgotten, and a committed one is undone through logout.
        if (authenticated == false)
        {
            clearState();
            return false;
        }
        else if (authenticated == true && committed == false)
        {
            authenticated = false;
            clearState();
            return true;
        }
        else
        {
            logout();
            return true;
        }
    }

    protected void clearState()
    {
        username = null;
        if (password != null)
        {
            for (int i=0; i<password.length; i++) password[i] = ' ';
            password = null;
        }
    }

    /**
     * Removes only this module's principals, matched by name; principals added by other modules
     * stay.
     */
    protected void removePrincipals()
    {
        clearState();
        if (principals != null)
        {
          for (Principal principal : principals) subject.getPrincipals().remove(principal);
        }
    }

    @Override
    public boolean logout() throws LoginException
    {
        // Resetting both flags first means a later abort takes the failed-login branch.
        authenticated = false;
        committed = false;

        removePrincipals();

        return true;
    }

    /**
     * Only logs a header line, plus the debug setting when debug is on.
     */
    protected static void waitFor(PasswordLoginModule slm)
    {
        if (slm == null) return;

        log.debug("configuration options:");

        if (slm.isDebug()) log.debug("debug = " + slm.isDebug());
    }

    protected static void logPrincipals(Set set)
    {
        // Failures while iterating are logged, not thrown, so debug logging does not make commit
        // fail.
        try
        {
            for(Iterator i = set.iterator(); i.hasNext();)
            {
                Principal p = (Principal) i.next();
                log.debug(p.toString());
            }
        }
        catch (Throwable t)
        {
            log.error("logging error", t);
        }
    }

    /**
     * Principals and public credentials are logged as separate sections, and empty sets are
     * skipped.
     */
    protected static void logSubject(Subject subject)
    {
        if (subject == null) return;
        try
        {
            Set set = subject.getPrincipals();
            if (set != null && set.size() != 0)
            {
                log.debug("added the following Principals:");
                logPrincipals(set);
            }
            set = subject.getPublicCredentials();
            if (set != null && set.size() != 0)
            {
                log.debug("added the following Public Credentials:");
                logPrincipals(set);
            }
        }
        catch (Throwable t)
        {
            log.error("logging error", t);
        }
    }

    class UserPrincipal implements Principal
    {
        private String name;

        UserPrincipal(String name)
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality and hash code rest on the name alone, so the two principals from login are
            // distinct.
            return o instanceof UserPrincipal && ((UserPrincipal)o).getName().equals(this.name);
        }

        @Override
        public int hashCode()
        {
            return this.name.hashCode();
        }

        @Override
        public String toString()
        {
            return "[Principal] : " + name;
        }
    }

    /**
     * Carries the ComponentManager from the handler back to login, which expects the handler to
     * call setManager.
     */
    public static final class ManagerCallback implements Callback
    {
        private ComponentManager manager;

        public ComponentManager getManager()
        {
            return manager;
        }

        public void setManager(ComponentManager manager)
        {
            this.manager = manager;
        }
    }

    public static final class UrlCallback implements Callback
    {
        private String url;

        public UrlCallback(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }
    }

    /**
     * Exists so a handler can recognise the second-password prompt by its type.
     */
    public static final class SecondPasswordCallback extends PasswordCallback
    {
        public SecondPasswordCallback(String prompt, boolean echoOn)
        {
            super(prompt, echoOn);
        }
    }

    private class SecondPasswordTask extends MessageExchange
    {

        private char[] password;
        private boolean success;

        @Override
        public SppMessage getRequest()
        {
            // Builds the request from the last submitted password; it differs from
            // FirstPasswordTask's request only in the second constructor argument.
            return new SppMessage(29, 5, 0, serializeChars(password));
        }

        @Override
        protected void onStatus(Object statusData)
        {
            super.onStatus(statusData);
            // Only a status of exactly 1 counts as success.
            success = (Integer) statusData == 1;
        }

        private void submitPassword(char[] password)
        {
            this.password = password;
            secondAttempt.waitForResponse(5, TimeUnit.SECONDS);
        }

        public boolean isSuccess()
        {
            return success;
        }
    }

    private class FirstPasswordTask extends MessageExchange
    {
        private char[] password;
        /**
         * Boxed, so before any status arrives the value is null, which isSuccess reports as
         * failure.
         */
        private Boolean success;

        @Override
        public SppMessage getRequest()
        {
            return new SppMessage(29, 3, 0, serializeChars(password));
        }

        @Override
        protected void onStatus(Object statusData)
        {
            super.onStatus(statusData);
            this.success = (Integer)statusData == 1;
        }

        public boolean isSuccess()
        {
            return Boolean.TRUE.equals(success);
        }

        public void setPassword(char[] password)
        {
            this.password = password;
        }

        /**
         * getRequest reads the field, so it is set before the exchange is awaited.
         */
        private void verifyPassword(char[] password)
        {
            setPassword(password);
            waitForResponse(5, TimeUnit.SECONDS);
        }
    }

    @Override
    public ComponentManager getManager()
    {
        // The check runs only with assertions enabled; otherwise a null manager is returned as is.
        ComponentManager c = super.getManager();
        assert c != null;
        return c;
    }
}
