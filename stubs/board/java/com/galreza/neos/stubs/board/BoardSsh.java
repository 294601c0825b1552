// Stand-in for the NEOS camera board: its SSH server (Apache MINA SSHD) on 127.0.0.1, one exec channel per command, answered by BoardShell.
package com.galreza.neos.stubs.board;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BoardSsh {

    static final String USER = "root";
    static final String PASSWORD = "SSH_PASSWORD_PLACEHOLDER";

    private BoardSsh() {
    }

    /**
     * ganymed-ssh2 262 on the app side only speaks SHA-1 key exchange and ssh-rsa host keys, so the
     * host key is RSA and the SHA-1 DH groups are offered; ssh-rsa, aes128-ctr and hmac-sha1 are in
     * MINA's defaults.
     */
    static SshServer start(BoardShell shell, File hostKey, int port) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKey.toPath());
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(
                false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // One thread runs every command in the order the channels started, so a sed is applied
        // before the grep the app opens after it; MINA has already answered the exec request.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "board-shell");
            t.setDaemon(true);
            return t;
        });
        sshd.setCommandFactory((channel, command) -> new Command() {
            private OutputStream out;
            private ExitCallback exit;

            @Override
            public void setInputStream(InputStream in) {
            }

            @Override
            public void setOutputStream(OutputStream out) {
                this.out = out;
            }

            @Override
            public void setErrorStream(OutputStream err) {
            }

            @Override
            public void setExitCallback(ExitCallback exit) {
                this.exit = exit;
            }

            @Override
            public void start(ChannelSession channel, Environment env) {
                worker.execute(() -> {
                    StringBuilder text = new StringBuilder();
                    int status = shell.run(command, text);
                    try {
                        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException e) {
                        // the app closed the channel without reading
                    }
                    exit.onExit(status);
                });
            }

            @Override
            public void destroy(ChannelSession channel) {
            }
        });
        sshd.addCloseFutureListener(f -> worker.shutdownNow());
        sshd.start();
        return sshd;
    }
}
