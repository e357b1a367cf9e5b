/*
 * Adjusts the caching configuration of the Failsafe integration-test mojo. Any other mojo is
 * ignored. Unsupported plugin versions are marked not cacheable. For supported versions the hook
 * registers the summary file as an output, the default classes directory as an input, and a null
 * skipITs property. After the run, the failsafe summary XML is read, and the result is made not
 * cacheable when its result attribute is exactly 255.
 */
package com.torronix.maven.testing.hooks;

import com.torronix.maven.extension.internal.dep.com.google.common.primitives.Ints;
import com.torronix.maven.internal.cache.mojo.config.MojoClasses;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.MojoInterceptor;
import com.torronix.maven.mojo.config.property.PluginRequirement;
import com.torronix.maven.mojo.config.property.PropertyAccessor;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.maven.plugin.Mojo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class IntegrationTestHook implements MojoInterceptor {
    private static final String INTEGRATION_TEST_MOJO_CLASS = "org.apache.maven.plugin.failsafe.IntegrationTestMojo";

    @Override
    public void apply(MojoContext<Mojo> ctx) {
        if (!MojoClasses.isClass(INTEGRATION_TEST_MOJO_CLASS, ctx.getSource().getClass())) {
            return;
        }
        // Marking the outputs not cacheable and returning early means no inputs or outputs are
        // registered for old versions.
        if (!PluginRequirement.SUREFIRE.supports(ctx.getMojoExecution().getVersion())) {
            ctx.outputs().notCacheable(PluginRequirement.SUREFIRE.describeRequirement());
            return;
        }

        // Unlike isClass, this is an exact runtime class-name comparison.
        if (ctx.getSource().getClass().getName().equals(INTEGRATION_TEST_MOJO_CLASS)) {
            ctx.outputs().clearIfNotSupported();
        }
        ctx.addNullProperty("skipITs");
        ctx.outputs().file("summaryFile");
        // Evaluated lazily through the supplier, so the summary is read only when the outputs are
        // checked.
        ctx.outputs().notCacheableIf("there were test failures", () -> checkSummary(ctx.getSource()));
        ctx.inputs().property("defaultClassesDirectory");
    }

    /**
     * Returns false when the summary file is absent, meaning the result stays cacheable.
     */
    private Boolean checkSummary(Mojo integrationTest) {
        PropertyAccessor reflector = PropertyAccessor.of(integrationTest);
        File summaryFile = reflector.property("summaryFile", File.class).getValue();
        if (!summaryFile.exists()) {
            return false;
        }
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();

        try (FileInputStream is = new FileInputStream(summaryFile)) {
            // parse without resolving external entities or DTDs
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(is));
            Node result = (Node) xpath.evaluate("/failsafe-summary/@result", document, XPathConstants.NODE);
            // A result attribute of "255" returns true. A value of "0", a missing attribute, or
            // text that does not parse as an integer (tryParse gives null) returns false.
            return result != null && Integer.valueOf(255).equals(Ints.tryParse(result.getTextContent()));
        } catch (Exception ex) {
            // Any parse, I/O or XPath failure is rethrown unchecked, so a corrupt summary fails
            // the check instead of deciding cacheability.
            throw new RuntimeException("Could not read failsafe summary file", ex);
        }
    }
}
