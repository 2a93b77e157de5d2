/*
 * Resolves one attack into damage dealt each way and the unit sizes left afterwards. doCombat
 * computes the attacker's strike against the defender's defence and tech bonus, then a
 * counterattack scaled by the defender's surviving size. A private constructor keeps doCombat as
 * the only way to get a result.
 */
package com.larvalabs.tactics;

public class Combat {

    private int attackerDamage;
    private int defenderDamage;
    private int attackersLeft;
    private int defendersLeft;

    /**
     * Damage values are integers, and each division by 100 truncates toward zero.
     */
    public static Combat doCombat(Unit attacker, Unit defender, int terrain, Building defBuilding, int attackerTechBonus, int defenderTechBonus) {
        int terrainDefence = 0;
        // Spaceships get no terrain or building defence
        if (defender.getGroup() != Unit.GROUP_SPACESHIP) {
            terrainDefence = Terrain.getDefence(terrain);
            if (defBuilding != null) {
                // A building's defence replaces the terrain defence rather than adding to it.
                terrainDefence = Building.DEFENCE[defBuilding.getType()];
            }
        }

        int defenderTechBonusValue = (defender.getTeamBonus() + defenderTechBonus)*10;
        // Each point of team plus tech bonus adds 10 defence. Example: city 30 with bonus 1 gives
        // 40, modifier 60; strength 5 at size 10 deals 5*10*60/100 = 30.
        terrainDefence += defenderTechBonusValue;

        int defenceModifier = 100 - terrainDefence;
        int attackDamage = (attacker.getAttackStrength(defender.getType()) * attacker.getSize() * defenceModifier) / 100;
        int defenderRemainingHealth = defender.getHealth() - attackDamage;
        if (defenderRemainingHealth < 0) {
            defenderRemainingHealth = 0;
        }
        // The counterattack below uses this reduced size, so a badly hurt defender strikes back
        // weaker.
        int defenderRemainingSize = defender.getSizeForHealth(defenderRemainingHealth);
        int attackerTechBonusValue = (attacker.getTeamBonus() + attackerTechBonus)*10;
        int counterDamage = 0;
        // Counterattacks happen only in melee: neither side ranged, the defender able to target
        // the attacker's type, and the defender still alive.
        if (!attacker.isRangeAttack() && !defender.isRangeAttack() && defender.canAttack(attacker.getType()) &&
                defenderRemainingHealth > 0) {
            // The attacker gets no terrain defence here; only its team and tech bonus, at 10 per
            // point, cuts the counter damage.
            counterDamage = (defender.getAttackStrength(attacker.getType())*defenderRemainingSize*(100-attackerTechBonusValue))/100;
        }
        int attackerRemainingHealth = attacker.getHealth() - counterDamage;
        if (attackerRemainingHealth < 0) {
            attackerRemainingHealth = 0;
        }
        int attackerRemainingSize = attacker.getSizeForHealth(attackerRemainingHealth);
        // attackerDamage holds the damage the attacker dealt and defenderDamage the counter damage
        // it took.
        return new Combat(attackDamage, counterDamage, attackerRemainingSize, defenderRemainingSize);
    }

    private Combat(int attackerDamage, int defenderDamage, int attackersLeft, int defendersLeft) {
        this.attackerDamage = attackerDamage;
        this.defenderDamage = defenderDamage;
        this.attackersLeft = attackersLeft;
        this.defendersLeft = defendersLeft;
    }

    public int getAttackerDamage() {
        return attackerDamage;
    }

    public int getDefenderDamage() {
        return defenderDamage;
    }

    public int getAttackersLeft() {
        return attackersLeft;
    }

    public int getDefendersLeft() {
        return defendersLeft;
    }
}
