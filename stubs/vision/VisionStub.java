/*
 * A stand-in for Google Cloud Vision, so that the rating jobs can run on a machine that can't
 * reach the real service. It is not the service: it serves ImageAnnotator/BatchAnnotateImages over
 * gRPC with TLS as vision.googleapis.com, and rates each image from its own pixels. Beside it runs
 * an HTTP CONNECT proxy that tunnels vision.googleapis.com:443 to the gRPC port and refuses every
 * other target. On start it writes, into its folder, a PKCS12 keystore with a self-signed
 * certificate for that host (the client's trust store too) and a service-account credentials file
 * with a fresh key, with which the client signs its own tokens.
 *
 * Start: java -cp CLASSPATH stubs/vision/VisionStub.java [FOLDER [PROXY_PORT]]
 * Client JVM: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PROXY_PORT
 *             -Djavax.net.ssl.trustStore=FOLDER/keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
package vision;

import com.google.cloud.vision.v1.AnnotateImageRequest;
import com.google.cloud.vision.v1.AnnotateImageResponse;
import com.google.cloud.vision.v1.BatchAnnotateImagesRequest;
import com.google.cloud.vision.v1.BatchAnnotateImagesResponse;
import com.google.cloud.vision.v1.ImageAnnotatorGrpc;
import com.google.cloud.vision.v1.Likelihood;
import com.google.cloud.vision.v1.SafeSearchAnnotation;
import com.google.rpc.Status;

import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;

public class VisionStub {

    public static final String HOST = "vision.googleapis.com";
    public static final String PASSWORD = "changeit";

    private final Path folder;
    private Server server;
    private ServerSocket proxy;

    private VisionStub(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "target/vision");
        int proxyPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        VisionStub stub = start(folder, proxyPort);
        System.out.println("Vision stand-in ready. Credentials: " + stub.credentials());
        System.out.println("Client JVM flags: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + stub.proxyPort()
                + " -Djavax.net.ssl.trustStore=" + stub.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        stub.server.awaitTermination();
    }

    /**
     * Makes the keystore and credentials in folder, then starts the gRPC server and the proxy, both
     * on loopback; a proxyPort of 0 takes a free port.
     */
    public static VisionStub start(Path folder, int proxyPort) throws Exception {
        VisionStub stub = new VisionStub(folder);
        Files.createDirectories(folder);
        stub.makeKeystore();
        stub.makeCredentials();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stub.trustStore())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        stub.server = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, 0),
                        TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
                .addService(new Annotator())
                .build()
                .start();
        stub.proxy = new ServerSocket(proxyPort, 50, loopback);
        Thread acceptor = new Thread(stub::acceptTunnels, "vision-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        return stub;
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public Path trustStore() {
        return folder.resolve("keystore.p12");
    }

    public Path credentials() {
        return folder.resolve("credentials.json");
    }

    public void close() throws IOException {
        proxy.close();
        server.shutdownNow();
    }

    private void makeKeystore() throws Exception {
        Files.deleteIfExists(trustStore());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "vision", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", trustStore().toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed with code " + keytool.exitValue());
        }
    }

    private void makeCredentials() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        String json = "{\n"
                + "  \"type\": \"service_account\",\n"
                + "  \"project_id\": \"vision-stand-in\",\n"
                + "  \"private_key_id\": \"" + UUID.randomUUID().toString().replace("-", "") + "\",\n"
                + "  \"private_key\": \"" + pem.replace("\n", "\\n") + "\",\n"
                + "  \"client_email\": \"rating@vision-stand-in.iam.gserviceaccount.com\",\n"
                + "  \"client_id\": \"100000000000000000001\",\n"
                + "  \"token_uri\": \"https://oauth2.googleapis.com/token\"\n"
                + "}\n";
        Files.writeString(credentials(), json);
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "vision-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the CONNECT request up to its blank line, then joins the client to the gRPC port.
     */
    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
            }
            String[] requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
            OutputStream out = client.getOutputStream();
            if (requestLine.length < 2 || !requestLine[0].equals("CONNECT") || !requestLine[1].equals(HOST + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> copy(upstream, client));
                back.start();
                copy(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    static class Annotator extends ImageAnnotatorGrpc.ImageAnnotatorImplBase {
        @Override
        public void batchAnnotateImages(BatchAnnotateImagesRequest request,
                                        StreamObserver<BatchAnnotateImagesResponse> observer) {
            BatchAnnotateImagesResponse.Builder response = BatchAnnotateImagesResponse.newBuilder();
            for (AnnotateImageRequest req : request.getRequestsList()) {
                response.addResponses(rate(req.getImage().getContent().toByteArray()));
            }
            observer.onNext(response.build());
            observer.onCompleted();
        }

        /**
         * Each likelihood follows from the share p of matching pixels: 1 + min(4, floor(5p)).
         */
        static AnnotateImageResponse rate(byte[] bytes) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException | RuntimeException e) {
                image = null;
            }
            if (image == null) {
                return AnnotateImageResponse.newBuilder()
                        .setError(Status.newBuilder().setCode(3).setMessage("Bad image data.")).build();
            }
            int red = 0, skin = 0, bright = 0, grey = 0;
            int pixels = image.getWidth() * image.getHeight();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                    if (r - g >= 50 && r - b >= 50) red++;
                    if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15) skin++;
                    if (r > 200 && g > 200 && b > 200) bright++;
                    if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 10) grey++;
                }
            }
            Likelihood skinLikelihood = likelihood(skin, pixels);
            return AnnotateImageResponse.newBuilder().setSafeSearchAnnotation(SafeSearchAnnotation.newBuilder()
                    .setViolence(likelihood(red, pixels))
                    .setAdult(skinLikelihood)
                    .setRacy(skinLikelihood)
                    .setMedical(likelihood(bright, pixels))
                    .setSpoof(likelihood(grey, pixels))).build();
        }

        private static Likelihood likelihood(int count, int pixels) {
            return Likelihood.forNumber(1 + Math.min(4, (int) Math.floor(5.0 * count / pixels)));
        }
    }
}
