/*
 * JAXB-bound holder for two sets of encryption service plugin names, one enabled and one disabled.
 * The propOrder writes the enabled set first, and each member is written as a repeated
 * enabledPlugin or disabledPlugin element. The no-argument constructor and setters let JAXB build
 * it when unmarshalling.
 */
package com.torneno.ix.data;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"enabledPlugins", "disabledPlugins"})
public class EncryptionServicePlugins {
    private Set<String> enabledPlugins;
    private Set<String> disabledPlugins;

    // Stores the given sets by reference, so later changes to them show through the getters.
    public EncryptionServicePlugins(Set<String> enabledPlugins, Set<String> disabledPlugins) {
        this.enabledPlugins = enabledPlugins;
        this.disabledPlugins = disabledPlugins;
    }

    public EncryptionServicePlugins() {
    }

    @XmlElement(name = "enabledPlugin")
    public Set<String> getEnabledPlugins() {
        return enabledPlugins;
    }

    public void setEnabledPlugins(Set<String> enabledPlugins) {
        this.enabledPlugins = enabledPlugins;
    }

    @XmlElement(name = "disabledPlugin")
    public Set<String> getDisabledPlugins() {
        return disabledPlugins;
    }

    public void setDisabledPlugins(Set<String> disabledPlugins) {
        this.disabledPlugins = disabledPlugins;
    }
}
