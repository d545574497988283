/*
 * Signs a solution definition by flattening selected fields into one string, encoding it as UTF-8
 * and signing the bytes with a DSA private key held as a constant. The key is decoded from Base64
 * and parsed on every call, and the signature bytes are returned Base64-encoded. Any failure along
 * the way, from reading fields to parsing the key or signing, is rethrown as one ERPException.
 */
package dravedor.designer.core.solution;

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
 * 方案定义文件的数字签名，与方案插件的签名方式相同
 */
public class SolutionSignatureImpl implements SolutionSignature {
    private static Logger log = Logger.getLogger(SolutionSignatureImpl.class);

    private static final String KEY_ALGORITHM = "DSA";
    private static final String SIGNATURE_ALGORITHM = "DSA";

    // Base64编码的PKCS8格式DSA私钥
    private static final String PRIVATE_KEY = "YOUR_DSA_PRIVATE_KEY_BASE64";

    @Override
    public String generateSignature(Element solutionDefiner) {
        try {
            StringBuilder itemsCache = new StringBuilder();
            // Fields are appended in a fixed order with no separator, so any check of the
            // signature must rebuild them the same way. For example, id s1, name Sales, version
            // 1.0 and label Sales App give s1Sales1.0Sales App. A missing child makes elementText
            // return null, which StringBuilder appends as the text null.
            itemsCache.append(solutionDefiner.elementText("id"))
                    .append(solutionDefiner.elementText("name"))
                    .append(solutionDefiner.elementText("version"))
                    .append(solutionDefiner.elementText("label"));

            Element dependenciesElement = solutionDefiner.element("dependencies");
            if (dependenciesElement != null) {
                List<Element> dependencys = dependenciesElement.elements();
                for (Element dependency : dependencys) {
                    // Only these three dependency kinds count; other children of dependencies are
                    // ignored. Each kept dependency adds a pipe, its name and a dash, followed by
                    // its children's texts. For example, a frameworkDependency with one child text
                    // 2.0 adds |frameworkDependency-2.0.
                    if ("frameworkDependency".equals(dependency.getName())
                            || "layerDependency".equals(dependency.getName())
                            || "solutionDependency".equals(dependency.getName())) {
                        itemsCache.append("|").append(dependency.getName()).append("-");
                        // Child texts are joined back to back in document order with nothing
                        // between them.
                        dependency.elements().forEach(element -> itemsCache.append(((Element) element).getText()));
                    }
                }
            }
            // The charset is named explicitly so the bytes, and thus the signature, do not depend
            // on the platform default.
            return sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY);
        } catch (Exception e) {
            throw new ERPException("对方案定义文件进行数字签名时出现错误！", e);
        }
    }

    //签名
    private static String sign(byte[] data, String privateKey) throws Exception {
        log.info("用私钥对信息进行数字签名");
        // Nothing is cached: the key string is decoded and turned into a PrivateKey again for each
        // signature.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
        PrivateKey priKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(pkcs8KeySpec);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        signature.update(data);
        // The raw signature bytes are Base64-encoded so the caller receives plain text.
        return Base64.encodeBase64String(signature.sign());
    }
}
