/*
 * Keeps an ordered list of JvmOption entries for one launcher and persists them as children of a
 * vmOptions element. writeExtras has each option write itself into that element. readExtras clears
 * the list, then creates one new JvmOption on the same project file for every child element and
 * has it read that child. A missing vmOptions element leaves the list empty.
 */
package com.install4j.b.b.classpath;

import com.welneria.internal.util.SelfTyped;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

@XsdComplexType(inline = true)
public class VmOptions extends ConfigSection {
    @XsdElementName
    @XsdDoc(value = "Per-launcher additions to the JVM's options file; each child contributes one line. → doc/wizard.md (VM parameters)", product = "exe4j")
    public static final String VM_OPTIONS = "vmOptions";

    /**
     * The list is public and getVmOptions returns it directly, so callers can change it without
     * going through recordChange.
     */
    public List<JvmOption> vmOptions = new ArrayList<JvmOption>();

    public VmOptions(ProjectFile config) {
        super(config);
    }

    public List<JvmOption> getVmOptions() {
        return vmOptions;
    }

    public void setVmOptions(List<JvmOption> vmOptions) {
        recordChange(VM_OPTIONS, this.vmOptions, vmOptions);
        this.vmOptions = vmOptions;
    }

    @Override
    public void writeExtras(Element element) {
        Element vmOptionsEl = new Element(VM_OPTIONS);
        for (JvmOption jvmOption : vmOptions) {
            jvmOption.write(vmOptionsEl);
        }
        addChild(vmOptionsEl, element);
    }

    @Override
    public void readExtras(Element element) {
        // Clearing first stops a second read from appending duplicates to the entries that are
        // already loaded.
        vmOptions.clear();
        Element vmOptionsEl = element.getChild(VM_OPTIONS);
        if (vmOptionsEl != null) {
            List<Element> children = vmOptionsEl.getChildren();
            for (Element child : children) {
                // Every child element becomes an option, whatever its tag name, and the list keeps
                // the document order.
                JvmOption jvmOption = new JvmOption(getConfig());
                jvmOption.read(child);
                vmOptions.add(jvmOption);
            }
        }
    }

    public VmOptions asVmOptions() {
        return (VmOptions) super.getSelf();
    }

    public void copyVmOptionsFrom(VmOptions origin) {
        // Copying goes through setVmOptions, so the change is recorded like any other edit.
        setVmOptions(origin.getVmOptions());
    }

    @Override
    public SelfTyped getSelf() {
        // The self reference is the base class's getSelf cast down to VmOptions by asVmOptions.
        return asVmOptions();
    }
}
