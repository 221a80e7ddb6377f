// Stand-in for the CRM server: contracts' settings. It answers /contract/getContractCheckStatus, the
// server's list of contract states ({id, label}, ids as the app's ContractUtil numbers them).
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The contract states the server knows.
 */
public final class ContractModule implements Module {

    /** The labels of the contract states 1 to 11. */
    static final String[] STATES = {"草稿", "新建审批中", "作废审批中", "终止审批中", "执行中", "变更审批中",
        "已作废", "已终止", "已驳回", "到期关闭", "已删除"};

    @Override
    public void install(CrmServer server) {
        server.on("/contract/getContractCheckStatus", new Action() {
            @Override
            public Object answer(Call call) throws Refusal {
                call.company(call.account());
                JsonArray states = new JsonArray();
                for (int i = 0; i < STATES.length; i++) {
                    JsonObject state = new JsonObject();
                    state.addProperty("id", i + 1);
                    state.addProperty("label", STATES[i]);
                    states.add(state);
                }
                return states;
            }
        });
    }
}
