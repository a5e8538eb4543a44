/*
 * Maps an integer category code to a constant and its drawable id from R.drawable. resolveType and
 * toString(int) both scan a cached array of the constants in declaration order and return null
 * when no code matches. toString(int) also returns null for TYPE_NONE, the one constant its switch
 * leaves out. Codes run 1 to 40 without repeats, plus TYPE_NONE at -1, so each valid code resolves
 * to exactly one constant.
 */
package com.telvonor.mimusops.mobile.enumerates;

import com.telvonor.mimusops.mobile.R;

public enum SphereDataType {
	/**
	 * TYPE_NONE stores -1 for both code and picto, so get_picto on it returns -1 instead of an id
	 * from R.drawable; code -1 resolves to it through resolveType.
	 */
	TYPE_NONE(-1, -1),
	TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS(1, R.drawable.picto_activitees_sportive_et_loisirs),
	TYPE_ALIMENTATION_GENERALE(2, R.drawable.picto_alimentation_generale),
	TYPE_ARTICLE_DE_SPORT(3, R.drawable.picto_article_de_sport),
	TYPE_ASSOCIATIONS(4, R.drawable.picto_associations),
	TYPE_BANQUES(5, R.drawable.picto_banques),
	TYPE_BAR_ET_DISCOTHEQUE(6, R.drawable.picto_bar_et_discotheque),
	TYPE_BIEN_ETRE(7, R.drawable.picto_bien_etre),
	TYPE_BIJOUX_MONTRE(8, R.drawable.picto_bijoux_montre),
	TYPE_BRICOLAGE(9, R.drawable.picto_bricolage),
	TYPE_CENTRE_AUTO_MOTO(10, R.drawable.picto_centre_auto_moto),
	TYPE_CHAUSSURES(11, R.drawable.picto_chaussures),
	TYPE_COIFFURE(12, R.drawable.picto_coiffure),
	TYPE_COMMERCE_DE_PROXIMITE(13, R.drawable.picto_commerce_de_proximite),
	TYPE_COSMETIQUE_ET_PARFUMERIE(14, R.drawable.picto_cosmetique_et_parfumerie),
	TYPE_CUISINE_ET_ELECTROMENAGER(15, R.drawable.picto_cuisine_et_electromenager),
	TYPE_ENQUETE_PUBLIQUE(16, R.drawable.picto_enquete_publique),
	TYPE_FEMME_DECONTRACTEE(17, R.drawable.picto_femme_decontractee),
	TYPE_FEMME_ELEGANTE(18, R.drawable.picto_femme_elegante),
	TYPE_HOMME_DECONTRACTE(19, R.drawable.picto_homme_decontracte),
	TYPE_HOMME_ELEGANT(20, R.drawable.picto_homme_elegant),
	TYPE_HOTEL_ET_HEBERGEMENT(21, R.drawable.picto_hotel_et_hebergement),
	TYPE_IMMOBILIER(22, R.drawable.picto_immobilier),
	TYPE_INFORMATION_PUBLIQUE(23, R.drawable.picto_information_publique),
	TYPE_JEUX_ET_JOUETS(24, R.drawable.picto_jeux_et_jouets),
	TYPE_LINGERIE(25, R.drawable.picto_lingerie),
	TYPE_MAROQUINERIE(26, R.drawable.picto_maroquinerie),
	TYPE_MOBILIER_ET_MAISON(27, R.drawable.picto_mobilier_et_maison),
	TYPE_OPTIQUE(28, R.drawable.picto_optique),
	TYPE_PATRIMOINE_CULTUREL(29, R.drawable.picto_patrimoine_culturel),
	TYPE_PATRIMOINE_NATUREL(30, R.drawable.picto_patrimoine_naturel),
	TYPE_PIECES_AUTO_MOTO(31, R.drawable.picto_pieces_auto_moto),
	TYPE_PRODUIT_CULTUREL(32, R.drawable.picto_produit_culturel),
	TYPE_PROFESSION_LIBERALES(33, R.drawable.picto_profession_liberales),
	TYPE_RESTAURANT(34, R.drawable.picto_restaurant),
	TYPE_SNACK_ET_FASTFOOD(35, R.drawable.picto_snack_et_fastfood),
	TYPE_TIC_ET_INFORMATIQUE(36, R.drawable.picto_tic_et_informatique),
	TYPE_VIN_ET_SPIRITUEUX(37, R.drawable.picto_vin_et_spiritueux),

	TYPE_TATOUAGE_PERCING(38, R.drawable.picto_tatouage_piercing),
	TYPE_KIDS(39, R.drawable.picto_kids),
	/**
	 * Drawable names need not match constant names: TYPE_DIVERTISSEMENT uses picto_cinema and
	 * TYPE_TATOUAGE_PERCING uses picto_tatouage_piercing.
	 */
	TYPE_DIVERTISSEMENT(40, R.drawable.picto_cinema),

    ;
    /**
     * The code is the lookup key for resolveType and toString(int); _picto is the drawable id
     * passed in as iconId.
     */
    private final int _code;
	private final int _picto;

	SphereDataType(int code, int iconId)
	{
		this._code = code;
		this._picto = iconId;
	}

	public int get_code()
	{
		return this._code;
	}

	public int get_picto() {
		return _picto;
	}

	/**
	 * Built once at class initialisation after all 41 constants exist, so a lookup walks at most
	 * 41 entries; reaching TYPE_DIVERTISSEMENT, the last one, takes 41 comparisons.
	 */
	private static final SphereDataType []_enumTable = SphereDataType.class.getEnumConstants();

	/**
	 * Returns the constant whose code equals typeCode: 34 gives TYPE_RESTAURANT, while 0 or 41
	 * give null. Callers must therefore handle null before calling get_picto.
	 */
	public static SphereDataType resolveType(int typeCode)
	{
		for (SphereDataType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * This is a static overload, not an override of Object.toString(); for codes 1 to 40 the
	 * returned text equals the matched constant's name().
	 */
	public static String toString(int typeCode) {
		for (SphereDataType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				// The switch is on the matched constant, not on typeCode. TYPE_NONE has no case,
				// so code -1 takes the default, the loop ends without another match, and null is
				// returned.
				switch (mt) {
					case TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS: return "TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS";
					case TYPE_ALIMENTATION_GENERALE: return "TYPE_ALIMENTATION_GENERALE";
					case TYPE_ARTICLE_DE_SPORT: return "TYPE_ARTICLE_DE_SPORT";
					case TYPE_ASSOCIATIONS: return "TYPE_ASSOCIATIONS";
					case TYPE_BANQUES: return "TYPE_BANQUES";
					case TYPE_BAR_ET_DISCOTHEQUE: return "TYPE_BAR_ET_DISCOTHEQUE";
					case TYPE_BIEN_ETRE: return "TYPE_BIEN_ETRE";
					case TYPE_BIJOUX_MONTRE: return "TYPE_BIJOUX_MONTRE";
					case TYPE_BRICOLAGE: return "TYPE_BRICOLAGE";
					case TYPE_CENTRE_AUTO_MOTO: return "TYPE_CENTRE_AUTO_MOTO";
					case TYPE_CHAUSSURES: return "TYPE_CHAUSSURES";
					case TYPE_COIFFURE: return "TYPE_COIFFURE";
					case TYPE_COMMERCE_DE_PROXIMITE: return "TYPE_COMMERCE_DE_PROXIMITE";
					case TYPE_COSMETIQUE_ET_PARFUMERIE: return "TYPE_COSMETIQUE_ET_PARFUMERIE";
					case TYPE_CUISINE_ET_ELECTROMENAGER: return "TYPE_CUISINE_ET_ELECTROMENAGER";
					case TYPE_ENQUETE_PUBLIQUE: return "TYPE_ENQUETE_PUBLIQUE";
					case TYPE_FEMME_DECONTRACTEE: return "TYPE_FEMME_DECONTRACTEE";
					case TYPE_FEMME_ELEGANTE: return "TYPE_FEMME_ELEGANTE";
					case TYPE_HOMME_DECONTRACTE: return "TYPE_HOMME_DECONTRACTE";
					case TYPE_HOMME_ELEGANT: return "TYPE_HOMME_ELEGANT";
					case TYPE_HOTEL_ET_HEBERGEMENT: return "TYPE_HOTEL_ET_HEBERGEMENT";
					case TYPE_IMMOBILIER: return "TYPE_IMMOBILIER";
					case TYPE_INFORMATION_PUBLIQUE: return "TYPE_INFORMATION_PUBLIQUE";
					case TYPE_JEUX_ET_JOUETS: return "TYPE_JEUX_ET_JOUETS";
					case TYPE_LINGERIE: return "TYPE_LINGERIE";
					case TYPE_MAROQUINERIE: return "TYPE_MAROQUINERIE";
					case TYPE_MOBILIER_ET_MAISON: return "TYPE_MOBILIER_ET_MAISON";
					case TYPE_OPTIQUE: return "TYPE_OPTIQUE";
					case TYPE_PATRIMOINE_CULTUREL: return "TYPE_PATRIMOINE_CULTUREL";
					case TYPE_PATRIMOINE_NATUREL: return "TYPE_PATRIMOINE_NATUREL";
					case TYPE_PIECES_AUTO_MOTO: return "TYPE_PIECES_AUTO_MOTO";
					case TYPE_PRODUIT_CULTUREL: return "TYPE_PRODUIT_CULTUREL";
					case TYPE_PROFESSION_LIBERALES: return "TYPE_PROFESSION_LIBERALES";
					case TYPE_RESTAURANT: return "TYPE_RESTAURANT";
					case TYPE_SNACK_ET_FASTFOOD: return "TYPE_SNACK_ET_FASTFOOD";
					case TYPE_TIC_ET_INFORMATIQUE: return "TYPE_TIC_ET_INFORMATIQUE";
					case TYPE_VIN_ET_SPIRITUEUX: return "TYPE_VIN_ET_SPIRITUEUX";
					case TYPE_TATOUAGE_PERCING: return "TYPE_TATOUAGE_PERCING";
					case TYPE_KIDS: return "TYPE_KIDS";
					case TYPE_DIVERTISSEMENT: return "TYPE_DIVERTISSEMENT";
					// Breaking here lets the loop continue; since codes do not repeat, no later
					// constant matches, and the method falls through to return null.
					default:break;
				}
			}
		}
		return null;
	}
}
