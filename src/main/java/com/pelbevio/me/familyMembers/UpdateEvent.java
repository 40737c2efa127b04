package com.pelbevio.me.familyMembers;

/**
 * EventBus event posted after a family member was invited, so the family member list reloads.
 */
public class UpdateEvent {

    public UpdateEvent() {
    }
}
