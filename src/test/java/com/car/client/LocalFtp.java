package com.car.client;

import java.io.Closeable;
import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Test helper: an Apache FtpServer on 127.0.0.1 (ephemeral port) where user "car", password "pw", writes in home. */
public final class LocalFtp implements Closeable {
    private final FtpServer server;
    public final int port;

    public LocalFtp(File home) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("car");
        user.setPassword("pw");
        user.setHomeDirectory(home.getPath());
        // Without WritePermission the user could log in but not upload.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // The user is saved before createServer so the server's user manager knows them.
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The port is read after start, once the listener is bound to a real port.
        port = factory.getListener("default").getPort();
    }

    @Override
    public void close() {
        // Stopping the server frees the port for later tests.
        server.stop();
    }
}
