package be.zalbera.ilabt.jfed.espec;

import be.zalbera.ilabt.jfed.espec.model.AnsibleGalaxySpec;
import be.zalbera.ilabt.jfed.espec.model.AnsibleHostSpec;
import be.zalbera.ilabt.jfed.espec.model.AnsiblePlaybookSpec;
import be.zalbera.ilabt.jfed.espec.model.DirSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.UploadLikeSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Only static helpers; the constructor throws so that not even reflection can create an instance.
 */
public class ESpecLogic {
    private ESpecLogic() {
        throw new RuntimeException("static helper class");
    }

    /**
     * True only when an Ansible section exists and its host type is not LOCAL; a LOCAL host never
     * counts as an Ansible node.
     */
    public static boolean hasAnsibleNode(@Nonnull ExperimentSpecification espec) {
        return espec.getAnsible() != null
                && espec.getAnsible().getAnsibleHostSpec().getHostType()!=AnsibleHostSpec.HostType.LOCAL;
    }

    /**
     * Is this uploadLikeSpec part of the Ansible part? Ie is it refered to in the Ansible playbook / etc...,
     * so that it must be uploaded/run on the Ansible host instead of by itself on
     * each node that has this file in it's "upload" section, or when it's an "all" item.
     *
     * @param uploadLikeSpec thing to check
     * @param espec the entire espec
     * @return true if the UploadLikeSpec is part of the Ansible-listings
     */
    public static boolean isAnsibleSubPart(@Nonnull UploadLikeSpec uploadLikeSpec,
                                           @Nonnull ExperimentSpecification espec) {
        if(espec.getAnsible() == null) return false; //if there is no Ansible-section, there are no Ansible-subparts
        // Playbooks, galaxy specs and extra-vars JSON files always belong to the Ansible part,
        // whether or not they appear in the lists below.
        if(uploadLikeSpec instanceof AnsiblePlaybookSpec) return true;
        if(uploadLikeSpec instanceof AnsibleGalaxySpec) return true;
        if(uploadLikeSpec instanceof AnsiblePlaybookSpec.ExtraVarsJsonFileSpec) return true;

        List<UploadLikeSpec> ansibleLikes = new ArrayList<>();
        ansibleLikes.addAll(espec.getAnsible().getAnsibleHostSpec().getUploadLists());
        ansibleLikes.addAll(espec.getAnsible().getAnsibleHostSpec().getExecuteLists());
        ansibleLikes.addAll(espec.getAnsible().getAnsibleGalaxySpecs());
        ansibleLikes.addAll(espec.getAnsible().getAnsiblePlaybookSpecs());
        for(UploadLikeSpec ansibleUploadLikeSpec : ansibleLikes) {
            // Identity, not equals(): an equal-looking spec in a node's own upload section is a
            // different object, so it is not an Ansible sub-part.
            if(ansibleUploadLikeSpec == uploadLikeSpec ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnsibleNode(@Nonnull String clientId, @Nonnull ExperimentSpecification espec) {
        if(espec.getAnsible() == null) {
            return false;
        }
        if(espec.getAnsible().getAnsibleHostSpec().getHostType() == AnsibleHostSpec.HostType.LOCAL) {
            return false;
        }
        // Without an explicit node name the Ansible node is called "ansible"; keep this default in
        // step with getAnsibleNodeName.
        String ansibleNodeName = espec.getAnsible().getAnsibleHostSpec().getNodeName() == null
                ? "ansible"
                : espec.getAnsible().getAnsibleHostSpec().getNodeName();
        return clientId.equals(ansibleNodeName);
    }

    @Nonnull
    public static String getAnsibleNodeName(@Nonnull ExperimentSpecification experimentSpecification) {
        // Unlike isAnsibleNode, this fails hard on a missing section and ignores the host type, so
        // a LOCAL host still gets a name.
        if(experimentSpecification.getAnsible() == null) {
            throw new IllegalStateException("Ansible section in ExperimentSpecification was assumed but not found");
        }
        String ansibleNodeName = experimentSpecification.getAnsible().getAnsibleHostSpec().getNodeName();
        if(ansibleNodeName==null) {
            return "ansible";
        }
        return ansibleNodeName;
    }

    /**
     * Must the {@link ClientCommand} specified by the {@link DirSpec} be run on the specified node?
     * @param clientId the clientId of the node
     * @param ansibleGroupNames the group membership of the node according to the Ansible inventory
     * @param espec the whole {@link ExperimentSpecification}
     * @param dirSpec the {@link DirSpec}
     * @return true if it must be run
     */
    public static boolean mustRunOn(@Nonnull String clientId,
                                    @Nullable Collection<String> ansibleGroupNames,
                                    @Nonnull ExperimentSpecification espec,
                                    @Nonnull DirSpec dirSpec) {

        // Only null means "all" here; an empty list goes to mustRunOnBecauseOfNodes and matches no
        // node. The UploadLikeSpec overload treats an empty list like null.
        if(dirSpec.getNodes() == null) {
            //this means all, but there are special rules: all ansible node, except when in separate "ansible" section.
            if(dirSpec.isAnsibleContent()) {
                //if it is in the Ansible-subpart of the ExperimentSpecification
                return isAnsibleNode(clientId, espec);
            } else {
                //not  part of ansible-section
                if(espec.getConfig().isIncludeAnsibleNodeInAllNodes()) {
                    // The config puts the Ansible node in "all", so every node runs it.
                    return true;
                } else {
                    // Otherwise every node except the Ansible node runs it.
                    return !isAnsibleNode(clientId, espec);
                }
            }
        } else {
            return mustRunOnBecauseOfNodes(dirSpec.getNodes(), clientId, ansibleGroupNames);
        }

    }

    /**
     * Must the {@link ClientCommand} specified by the {@link UploadLikeSpec} be run on the specified node?
     * @param clientId the clientId of the node
     * @param ansibleGroupNames the group membership of the node according to the Ansible inventory
     * @param espec the whole {@link ExperimentSpecification}
     * @param aSpec the {@link UploadLikeSpec}
     * @return true if it must be run
     */
    public static boolean mustRunOn(@Nonnull String clientId,
                                    @Nullable Collection<String> ansibleGroupNames,
                                    @Nonnull ExperimentSpecification espec,
                                    @Nonnull UploadLikeSpec aSpec) {

        //no nodes means all, but there are special rules: all  ansible node, except when in separate "ansible" section.
        if(isAnsibleSubPart(aSpec, espec)) {
            //if it is in the Ansible-subpart of the ExperimentSpecification
            return isAnsibleNode(clientId, espec);
        } else if(aSpec.getNodes() == null || aSpec.getNodes().isEmpty()) {
            //not  part of ansible-section
            if(espec.getConfig().isIncludeAnsibleNodeInAllNodes()) {
                return true;
            }

            return !isAnsibleNode(clientId, espec);
        } else {
            // A node list is only consulted for specs outside the Ansible part; Ansible sub-parts
            // go to the Ansible node whatever their own nodes say.
            return mustRunOnBecauseOfNodes(aSpec.getNodes(), clientId, ansibleGroupNames);
        }
    }

    /**
     *
     * @param nodes list of nodes that must execute the {@link ClientCommand}, can contain "ansible_group:X"
     * @param clientId the clientId of the node
     * @param ansibleGroupNames all group names of the node in the Ansible inventory
     * @return true if the node is listed directly or through one of its Ansible groups
     */
    static boolean mustRunOnBecauseOfNodes(@Nullable Collection<String> nodes,
                                           @Nonnull String clientId,
                                           @Nullable Collection<String> ansibleGroupNames) {
        // A null node list matches nothing; callers decide beforehand whether null means all.
        if(nodes != null) {
            // A direct clientId match wins; group entries are only checked when it fails.
            boolean mustRun = nodes.contains(clientId);

            if (ansibleGroupNames != null && !mustRun) {
                if(!ansibleGroupNames.isEmpty()) {
                    // "ansible_group:X" matches when X is exactly one of the node's groups, e.g.
                    // "ansible_group:web" with groups [web, db]. Entries without the prefix only
                    // match a clientId; null or empty groups skip this step.
                    mustRun = nodes
                            .stream()
                            .filter(s -> s.startsWith("ansible_group:"))
                            .map(s -> s.substring("ansible_group:".length()))
                            .anyMatch(ansibleGroupNames::contains);
                }
            }
            return mustRun;
        } else {
            //no list of nodes to begin with --> does not depend on nodes -> false
            return false;
        }

    }
}
