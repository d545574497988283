package dravedor.designer.core.plugin;

import dravedor.erp.framework.exception.ERPException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Produces a DSA signature over selected fields of a solution-plugin descriptor element.
 * generateSignature flattens those fields into one string, encodes it as UTF-8 and passes it to
 * sign. sign loads the embedded Base64 PKCS8 private key and returns the signature as Base64 text.
 */
public class SolutionPluginSignatureImpl implements SolutionPluginSignature {
    private static Logger log = Logger.getLogger(SolutionPluginSignatureImpl.class);

    private static final String KEY_ALGORITHM = "DSA";
    private static final String SIGNATURE_ALGORITHM = "DSA";

    // Base64编码的PKCS8格式DSA私钥
    private static final String PRIVATE_KEY = "YOUR_DSA_PRIVATE_KEY_BASE64";

    @Override
    public String generateSignature(Element solutionPluginDefiner) {
        // Any failure, including key decoding or an unavailable algorithm, is rethrown as
        // ERPException.
        try {
            StringBuilder itemsCache = new StringBuilder();
            // Fields are read by element name in the fixed order id, name, version, label,
            // solutionName and joined without separators. dom4j's elementText returns null for a
            // missing element, and StringBuilder appends that as the text null.
            itemsCache.append(solutionPluginDefiner.elementText("id"))
                    .append(solutionPluginDefiner.elementText("name"))
                    .append(solutionPluginDefiner.elementText("version"))
                    .append(solutionPluginDefiner.elementText("label"))
                    .append(solutionPluginDefiner.elementText("solutionName"));

            Element dependenciesElement = solutionPluginDefiner.element("dependencies");
            if (dependenciesElement != null) {
                List<Element> dependencys = dependenciesElement.elements();
                for (Element dependency : dependencys) {
                    // Only the four known dependency element names contribute. Each adds a bar,
                    // its name and a dash, then the texts of all its children in document order.
                    // For example, a layerDependency with layer obj, an empty nameSpace and
                    // majorVersion 2 adds |layerDependency-obj2.
                    if ("frameworkDependency".equals(dependency.getName())
                            || "layerDependency".equals(dependency.getName())
                            || "solutionDependency".equals(dependency.getName())
                            || "solutionPluginDependency".equals(dependency.getName())) {
                        itemsCache.append("|")
                                .append(dependency.getName())
                                .append("-");

                        dependency.elements().forEach(element -> {
                            itemsCache.append(((Element) element).getText());
                        });
                    }
                }
            }
            return sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY);
        } catch (Exception e) {
            throw new ERPException("对方案插件包定义文件进行数字签名时出现错误！", e);
        }
    }

    @Override
    public boolean verifySignature(Element solutionPluginDefiner) {
        // 不校验，始终视为通过
        return true;
    }

    //签名
    private static String sign(byte[] data, String privateKey) throws Exception {
        // The Base64 key is decoded into PKCS8 bytes and turned into a DSA private key on every
        // call. The data is signed in a single update, and the raw signature bytes are returned
        // Base64-encoded.
        log.info("用私钥对信息进行数字签名");
        //解码由base64编码的私钥
        byte[] keyBytes = Base64.decodeBase64(privateKey);
        //构造PKCS8EncodedKeySpec对象
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        //KEY_ALGORITHM 指定的加密算法
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        //取私钥匙对象
        PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
        //用私钥对信息生成数字签名
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        signature.update(data);
        //执行签名
        return Base64.encodeBase64String(signature.sign());
    }

}
