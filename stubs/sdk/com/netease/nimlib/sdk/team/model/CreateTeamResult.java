// Stand-in for the NetEase IM SDK: the answer of creating a team: the team, and the accounts that could not be added.
package com.netease.nimlib.sdk.team.model;

import java.util.ArrayList;

public class CreateTeamResult {
    private final Team team;
    private final ArrayList<String> failedInviteAccounts;

    public CreateTeamResult(Team team, ArrayList<String> failedInviteAccounts) {
        this.team = team;
        this.failedInviteAccounts = failedInviteAccounts;
    }

    public Team getTeam() {
        return team;
    }

    public ArrayList<String> getFailedInviteAccounts() {
        return failedInviteAccounts;
    }
}
