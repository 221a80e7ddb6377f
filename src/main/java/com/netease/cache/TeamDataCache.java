/*
 * Keeps an in-memory copy of the logged-in account's teams and their member lists. buildCache
 * fills the teams from the team service, and member lists are fetched per team and stored as each
 * answer arrives. Once registerObservers(true) runs, four team-service observers keep both maps
 * current and pass each change on to the screen observers registered here, after the maps are
 * updated. buildCache clears first, so a rebuild never mixes two accounts' data.
 */
package com.netease.cache;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the logged-in account's teams and their members in memory, filled from the IM team
 * service and kept up to date by its observers; screens register here to hear of team and
 * member changes.
 */
public class TeamDataCache {

    public interface TeamDataChangedObserver {
        void onUpdateTeams(List<Team> teams);

        void onRemoveTeam(Team team);
    }

    public interface TeamMemberDataChangedObserver {
        void onUpdateTeamMember(List<TeamMember> members);

        void onRemoveTeamMember(List<TeamMember> members);
    }

    private static class Holder {
        /**
         * Created on the first getInstance call; class initialization makes that happen only once,
         * even across threads.
         */
        private static final TeamDataCache instance = new TeamDataCache();
    }

    public static TeamDataCache getInstance() {
        return Holder.instance;
    }

    private final Map<String, Team> teams = new ConcurrentHashMap<String, Team>();
    /**
     * Maps a team id to its members. A team has no entry until its member list has been fetched,
     * and the lists are copy-on-write so observer updates and readers' copies can overlap.
     */
    private final Map<String, List<TeamMember>> members = new ConcurrentHashMap<String, List<TeamMember>>();
    /**
     * Copy-on-write lists let an observer unregister itself while a change is being delivered,
     * since delivery iterates a snapshot.
     */
    private final List<TeamDataChangedObserver> teamObservers = new CopyOnWriteArrayList<TeamDataChangedObserver>();
    private final List<TeamMemberDataChangedObserver> memberObservers = new CopyOnWriteArrayList<TeamMemberDataChangedObserver>();
    /**
     * Set by buildTeamMemberCach as soon as the fetches are issued, not when they answer; reset by
     * clear.
     */
    private boolean memberCached;

    private final Observer<List<Team>> teamUpdateObserver = new Observer<List<Team>>() {
        @Override
        public void onEvent(List<Team> changed) {
            for (Team team : changed) {
                teams.put(team.getId(), team);
            }
            // Screen observers hear of the change only after the map holds the new teams, so a
            // lookup inside the callback sees them.
            for (TeamDataChangedObserver o : teamObservers) {
                o.onUpdateTeams(changed);
            }
        }
    };

    private final Observer<Team> teamRemoveObserver = new Observer<Team>() {
        @Override
        public void onEvent(Team team) {
            teams.remove(team.getId());
            // The team's member list goes with it, so a later fetch is needed if the team comes
            // back.
            members.remove(team.getId());
            for (TeamDataChangedObserver o : teamObservers) {
                o.onRemoveTeam(team);
            }
        }
    };

    private final Observer<List<TeamMember>> memberUpdateObserver = new Observer<List<TeamMember>>() {
        @Override
        public void onEvent(List<TeamMember> changed) {
            for (TeamMember member : changed) {
                List<TeamMember> list = members.get(member.getTid());
                // Only teams whose members were already fetched are updated; a member of an
                // unfetched team is skipped here but is still reported to screen observers.
                if (list != null) {
                    // Removing the account's old entry first keeps one entry per account, so an
                    // updated member replaces its old record instead of appearing twice.
                    removeAccount(list, member.getAccount());
                    list.add(member);
                }
            }
            for (TeamMemberDataChangedObserver o : memberObservers) {
                o.onUpdateTeamMember(changed);
            }
        }
    };

    private final Observer<List<TeamMember>> memberRemoveObserver = new Observer<List<TeamMember>>() {
        @Override
        public void onEvent(List<TeamMember> removed) {
            for (TeamMember member : removed) {
                List<TeamMember> list = members.get(member.getTid());
                if (list != null) {
                    removeAccount(list, member.getAccount());
                }
            }
            for (TeamMemberDataChangedObserver o : memberObservers) {
                o.onRemoveTeamMember(removed);
            }
        }
    };

    private static void removeAccount(List<TeamMember> list, String account) {
        // Walks from the end so that removing an index never skips the next element; every entry
        // with the account is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getAccount().equals(account)) {
                list.remove(i);
            }
        }
    }

    /**
     * Fills the team cache from the team service (after login).
     */
    public void buildCache() {
        // Clearing first drops the previous account's teams and member lists and resets
        // memberCached.
        clear();
        for (Team team : NIMClient.getService(TeamService.class).queryTeamListBlock()) {
            teams.put(team.getId(), team);
        }
    }

    /**
     * Fetches the member list of every cached team.
     */
    public void buildTeamMemberCach() {
        // Iterates a copy of the team values, so teams added meanwhile are not fetched here.
        for (final Team team : getAllTeams()) {
            fetchTeamMemberList(team.getId(), null);
        }
        memberCached = true;
    }

    public boolean isTeamMemberUnCached() {
        return !memberCached;
    }

    public void fetchTeamMemberList(final String teamId, final SimpleCallback<List<TeamMember>> callback) {
        NIMClient.getService(TeamService.class).queryMemberList(teamId)
                .setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
                    @Override
                    public void onResult(int code, List<TeamMember> result, Throwable exception) {
                        // A null result means failure; any old list stays, and the callback gets
                        // false with null.
                        boolean success = result != null;
                        if (success) {
                            // Copied into a copy-on-write list, so later observer edits never
                            // touch the service's own list.
                            members.put(teamId, new CopyOnWriteArrayList<TeamMember>(result));
                        }
                        if (callback != null) {
                            callback.onResult(success, result);
                        }
                    }
                });
    }

    /**
     * Passing false removes the same four observers; IMManager registers them once, in its first
     * init.
     */
    public void registerObservers(boolean register) {
        TeamServiceObserver service = NIMClient.getService(TeamServiceObserver.class);
        service.observeTeamUpdate(teamUpdateObserver, register);
        service.observeTeamRemove(teamRemoveObserver, register);
        service.observeMemberUpdate(memberUpdateObserver, register);
        service.observeMemberRemove(memberRemoveObserver, register);
    }

    public void clear() {
        teams.clear();
        members.clear();
        memberCached = false;
    }

    public List<Team> getAllTeams() {
        // Returns a copy, so callers can change it or iterate it without affecting the cache.
        return new ArrayList<Team>(teams.values());
    }

    public Team getTeamById(String teamId) {
        return teamId == null ? null : teams.get(teamId);
    }

    /**
     * The team's name, or its id when the team is not cached.
     */
    public String getTeamName(String teamId) {
        Team team = getTeamById(teamId);
        return team == null ? teamId : team.getName();
    }

    /**
     * The cached members of the team (empty until buildTeamMemberCach or fetchTeamMemberList).
     */
    public List<TeamMember> getTeamMemberList(String teamId) {
        List<TeamMember> list = teamId == null ? null : members.get(teamId);
        // A null or unknown team id yields a new empty list, never null.
        return list == null ? new ArrayList<TeamMember>() : new ArrayList<TeamMember>(list);
    }

    public void registerTeamDataChangedObserver(TeamDataChangedObserver o) {
        // Null and repeat registrations are ignored, so each observer hears every change once.
        if (o != null && !teamObservers.contains(o)) {
            teamObservers.add(o);
        }
    }

    public void unregisterTeamDataChangedObserver(TeamDataChangedObserver o) {
        teamObservers.remove(o);
    }

    public void registerTeamMemberDataChangedObserver(TeamMemberDataChangedObserver o) {
        if (o != null && !memberObservers.contains(o)) {
            memberObservers.add(o);
        }
    }

    public void unregisterTeamMemberDataChangedObserver(TeamMemberDataChangedObserver o) {
        memberObservers.remove(o);
    }
}
