/*
 * Runs the console's password login through JAAS and checks features against an access policy.
 * create() registers the policy file found beside PasswordLoginModule and builds the LoginContext.
 * Its LoginCallbackHandler turns login-module callbacks into UI: messages and confirmations go to
 * the ProtectionController, while password callbacks open a pin component for one input and then
 * destroy it. isLoggedIn(), login() and logout() all use that context, so create() must run first.
 * The MenuController and ProtectionController are looked up from the stored ComponentManager on
 * first use and cached.
 */
package com.garvivel.console;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.ralmelix.ui.AbstractFrameClient;
import com.ralmelix.ui.MenuController;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.ViewController;
import com.ralmelix.ui.login.PasswordLoginModule;
import com.ralmelix.ui.login.PasswordLoginModule.ManagerCallback;
import com.ralmelix.ui.login.PasswordLoginModule.SecondPasswordCallback;
import com.ralmelix.ui.login.PasswordLoginModule.UrlCallback;
import com.ralmelix.settings.ui.PasswordInputPage;
import com.ralmelix.settings.ui.PasswordVerifyPanel;
import com.ralmelix.settings.ui.PinPanel;
import com.ralmelix.settings.ui.PinSettings;
import com.ralmelix.settings.ui.PinSettingsBase;
import com.ralmelix.settings.ui.TextInputPage;
import com.ralmelix.browser.protection.ui.ProtectionController;
import com.b.component.BaseComponent;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;

import java.io.IOException;
import java.net.URL;
import java.security.Security;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jni.com.garvivel.os.OSUtils;

public class ConsoleLogin extends BaseComponent {

    /*
     * This is the login context. It creates the calls to the LoginModules and deals with the
     * interface.
     */
    private LoginContext                 loginContext;

    /**
     * Only stored and returned by the accessors below; nothing in this class reads it.
     */
    private AbstractFrameClient                sessionState;

    /*
     * Used to look up the access policy and the view controller.
     */
    private ComponentManager             componentManager;

    private MenuController                      accessPolicy;

    private ViewController                 messenger;

    /**
     * A subject without principals counts as logged out. In that case login() is run and the state
     * is checked again, so a failed login surfaces as the MessageException from login() rather
     * than as a false result.
     */
    public boolean isLoggedIn() {

        Subject s = loginContext.getSubject();
        boolean loggedIn = (s != null) && !s.getPrincipals().isEmpty();
        if (!loggedIn) {
            this.login();
            loggedIn = this.isLoggedIn();
        }
        return loggedIn;
    }

    public void logout() {
        try {
            loginContext.logout();
        }
        catch (LoginException e) {
            // The method declares no checked exceptions, so FormattedException must be unchecked,
            // and callers are not forced to handle a failed logout.
            throw new FormattedException("Could not logout", e);
        }
    }

    public void login() {
        try {
            loginContext.login();
        }
        catch (LoginException e) {
            throw new MessageException("Could not login", e);
        }
    }

    private char[] promptPassword(String prompt) throws IOException {
        return this
                .requestInput(prompt, PinPanel.class, new PasswordVerifyPanel());
    }

    private char[] promptSecret(String prompt) throws IOException {
        return this.requestInput(prompt, PinSettings.class,
                new PasswordInputPage());
    }

    /**
     * Instantiates the pin component, attaches the page as a secret input view, starts it, and
     * returns the characters the page holds once start() returns. The cast fails with
     * ClassCastException if the component is not an EditableController.
     */
    private char[] requestInput(String text, Class<? extends PinSettingsBase> componentClass,
            TextInputPage page) {
        ComponentHandle handle = this.getManager().getOrInstantiate(componentClass);
        EditableController c = (EditableController) handle.getComponent();
        // now we set up and use the component
        page.setText(text);
        page.setSecret(true);
        c.addView(page);

        try {
            // The finally block runs destroy() even if start() or getChars() throws, so each
            // prompt gets a fresh component.
            handle.start();
            return page.getChars();
        }
        finally {
            handle.destroy(); // always release the component
        }
    }

    @Override
    public void create(ComponentManager m) {
        super.create(m);
        componentManager = m;

        URL url = PasswordLoginModule.class
                .getResource("Console.jaas.policy");
        // Must be set before the LoginContext below is constructed, because that constructor looks
        // up the GarvivelConsole entry in the configuration this property names.
        Security.setProperty("login.config.url.1", url.toExternalForm());

        try {
            // Create the login context with its callback handler.
            loginContext = new LoginContext("GarvivelConsole",
                    new LoginCallbackHandler());
        }
        catch (LoginException e) {
            // Only the message of the LoginException is kept; its cause is not passed on.
            throw new FormattedException("Cannot create LoginContext. "
                    + e.getMessage());
        }
    }

    public void registerListener(ViewController controller) {
        // Requires a registered MenuController, because the lookup result is used without a null
        // check.
        this.getAccessPolicy().showFeature(controller);
    }

    public boolean isAllowed(String feature) {
        MenuController nap = this.getAccessPolicy();
        // With no MenuController registered, every feature is allowed; for example,
        // isAllowed("anything") returns true.
        return nap == null ? true : nap.isAllowed(feature);
    }

    private MenuController getAccessPolicy() {
        if (accessPolicy == null)
            accessPolicy = componentManager.getComponent(MenuController.class);
        return accessPolicy;
    }

    private ViewController getViewController() {
        if (messenger == null)
            messenger = componentManager
                    .getComponent(ProtectionController.class);
        return messenger;
    }

    public boolean isRestricted() {
        MenuController nap = this.getAccessPolicy();
        // The missing-policy default is the opposite of isAllowed: with no MenuController, the
        // console counts as restricted.
        return nap == null ? true : nap.isRestricted();
    }

    public boolean checkLoggedIn() {
        // isLoggedIn returns a primitive, so the boxed value is never null and the result always
        // equals isLoggedIn().
        Boolean logged = this.isLoggedIn();
        return logged != null && logged;
    }

    public AbstractFrameClient getSessionState() {
        return sessionState;
    }

    public void setSessionState(AbstractFrameClient s) {
        sessionState = s;
    }

    /**
     * Callback Handler class
     */
    class LoginCallbackHandler implements CallbackHandler {

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

            ViewController m = ConsoleLogin.this
                    .getViewController();

            // Callbacks are handled in array order; the first unsupported one throws and leaves
            // the rest unhandled.
            for (int i = 0; i < callbacks.length; i++) {
                Callback cb = callbacks[i];

                // A UrlCallback opens its URL through the operating system instead of a dialog.
                if (cb instanceof UrlCallback)
                    OSUtils.openURL(((UrlCallback) cb).getUrl());
                else if (cb instanceof ManagerCallback)
                    ((ManagerCallback) cb).setManager(ConsoleLogin.this
                            .getManager());
                // Show a message.
                else if (cb instanceof TextOutputCallback) {
                    TextOutputCallback textCb = (TextOutputCallback) cb;
                    // INFORMATION, WARNING and ERROR map to alert, showWarning and reportError,
                    // each titled from a console resource key; any other type aborts the login
                    // with FormattedException.
                    switch (textCb.getMessageType()) {
                    case TextOutputCallback.INFORMATION:
                        m.alert(ConsoleResources.resources
                                .getString("NGSecurityWindow.1"),
                                textCb.getMessage());
                        break;
                    case TextOutputCallback.WARNING:
                        m.showWarning(
                                ConsoleResources.resources
                                        .getString("NGSecurityManager.0"),
                                textCb.getMessage());
                        break;
                    case TextOutputCallback.ERROR:
                        m.reportError(
                                ConsoleResources.resources
                                        .getString("NGSecurityManager.4"),
                                textCb.getMessage());
                        break;
                    default:
                        throw new FormattedException(
                                "Unsupported login message type: "
                                        + textCb.getMessageType());
                    }
                }

                // This has 2 buttons which return an int index of selected
                // option.
                else if (cb instanceof ConfirmationCallback) {
                    ConfirmationCallback confCb = (ConfirmationCallback) cb;
                    String[] opt = confCb.getOptions();
                    // The assert only runs with assertions enabled. The selected index is 0 when
                    // the first button is confirmed and 1 otherwise, so options {"Yes","No"}
                    // answered with Yes give 0.
                    assert opt.length == 2 : "Only 2 options are supported in confirm dialogs";
                    confCb
                            .setSelectedIndex(m
                                    .askConfirmWithButtons(
                                            ConsoleResources.resources
                                                    .getString("NGSecurityManager.0"),
                                            confCb.getPrompt(), opt[0], opt[1]) ? 0
                                    : 1);
                }

                else if (cb instanceof NameCallback) {
                    // the login name is left empty
                    ((NameCallback) cb).setName("");
                }

                // The second password is asked with the secret prompt; it must be
                // checked before the plain PasswordCallback.
                else if (cb instanceof SecondPasswordCallback) {
                    SecondPasswordCallback pwCb = (SecondPasswordCallback) cb;
                    pwCb.setPassword(ConsoleLogin.this.promptSecret(pwCb
                            .getPrompt()));
                }
                else if (cb instanceof PasswordCallback) {
                    // A plain password is read through the PinPanel component with a verification
                    // page, whereas the second password above uses PinSettings with an input page.
                    PasswordCallback pwCb = (PasswordCallback) cb;
                    pwCb.setPassword(ConsoleLogin.this.promptPassword(pwCb
                            .getPrompt()));
                }
                else
                    throw new UnsupportedCallbackException(cb,
                            "Unsupported Callback");
            }
        }
    }
}
