package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.admin.net.ConfigurationProvider;
import com.ralmelix.livemark.home.admin.net.UserAccount;

public abstract class BaseMessage implements ConfigurationProvider {

    protected UserAccount connection;

    protected BaseMessage(UserAccount connection) {
        this.connection = connection;
    }

    @Override
    public UserAccount getConfigSource() {
        return connection;
    }

    /**
     * Determines if obj is equal to this. Equality is determined solely by the config sources of the two objects.
     *
     * @return If obj if equal to this.
     */
    public boolean equals(Object obj) {
        // Equality and hash depend only on the connection and the exact runtime class, never on
        // message content.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        BaseMessage that = (BaseMessage) obj;
        if (connection != null ? !connection.equals(that.connection) : that.connection != null)
            return false;
        return true;
    }

    /**
     * Returns the hashcode for this. Uses the hashcode of the config source.
     *
     * @return the hashcode of this
     */
    public int hashCode() {
        // Matches equals: a null connection hashes to 0, just as two null connections compare
        // equal.
        return connection != null ? connection.hashCode() : 0;
    }
}
