/*
 * Supplies a fixed username and password to JavaMail whenever a mail session using this
 * authenticator asks for credentials.
 */
package com.ralrolix.gfax.utils;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class CredentialAuthenticator extends Authenticator {
    final MyJsInterface jsInterface;
    private String username;
    private String password;

    public CredentialAuthenticator(MyJsInterface jsInterface, String username, String password) {
       this.jsInterface = jsInterface;
       this.username = username;
       this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
       // A new PasswordAuthentication is built on each request from the values given at
       // construction.
       return new PasswordAuthentication(username, password);
    }
 }
